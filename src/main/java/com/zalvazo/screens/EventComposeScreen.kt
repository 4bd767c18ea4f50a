package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.KeyValueRow
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.SwitchRow
import com.zalvazo.components.TextField
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.CalendarEvent
import com.zalvazo.net.EventAttendee
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.launch

// EventComposeScreen - make a household calendar event, or change one.
//
//  - The attendee list offers the household's people and groups, keeps any
//    already on the event, and takes guests typed by name.
//  - Dates are picked as a day, then a time; the day picker works in UTC.
//  - A new event goes on the chosen calendar, or the model's default one; an
//    existing event stays on its own calendar.
@Composable
fun EventComposeScreen(
    model: CalendarWriteViewModel,
    householdId: String,
    householdName: String,
    event: CalendarEvent?,
    assistantName: String?,
    onSaved: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = LocalTheme.current
    val scope = rememberCoroutineScope()
    val phase by model.composePhase.collectAsState()
    val calendars by model.calendars.collectAsState()
    val attendeeChoices by model.attendeeChoices.collectAsState()
    val attendeeSetupFailed by model.attendeeLoadError.collectAsState()
    // Keyed on the event id, so opening a different event starts a fresh draft instead of keeping
    // the last one.
    var draft by remember(event?.id) {
        mutableStateOf(event?.let { EventDraft.editing(it) } ?: EventDraft())
    }
    var guestName by remember(event?.id) { mutableStateOf("") }
    // Which calendar a new event goes on. Filled from the model's default once
    // the compose data is ready, unless one is already set.
    var chosenCalendarId by remember(event?.id) { mutableStateOf(event?.calendarId) }
    // Which picker dialog is up. Choosing a day moves straight on to the time.
    var picking by remember(event?.id) { mutableStateOf<Picking?>(null) }

    val editing = event != null

    // Load what the form needs, then default the calendar choice.
    LaunchedEffect(householdId, event?.id) {
        model.prepareCompose(householdId)
        // Runs after prepareCompose returns, and only fills an empty choice, so a calendar already
        // picked is not overwritten.
        if (chosenCalendarId == null) chosenCalendarId = model.defaultCalendar()?.id
    }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp)) {
            Text(
                if (editing) "Change event" else "New event",
                color = colors.text,
                style = typeStyle(TypeStep.DISPLAY_SM),
            )

            // The message from an error phase is shown above the form.
            val failure = phase as? EventComposePhase.Error
            if (failure != null) ErrorSummary(listOf(failure.message))

            // Read-only: the household this event belongs to.
            KeyValueRow(label = "Household", value = householdName)

            TextField("What is it", draft.title, { draft = draft.copy(title = it) }, singleLine = true)

            SectionLabel("Starts")
            WhenRow(draft.starts) { picking = Picking.StartDate }
            SwitchRow(
                title = "Ends",
                help = "Optional. Leave it empty for an event with no end time.",
                checked = draft.hasEnd,
                onToggle = { draft = draft.copy(hasEnd = !draft.hasEnd) },
            )
            if (draft.hasEnd) WhenRow(draft.ends) { picking = Picking.EndDate }

            TextField("Where", draft.location, { draft = draft.copy(location = it) })
            TextField("Notes", draft.notes, { draft = draft.copy(notes = it) })

            // Known people and groups, plus any already on the event, each
            // switched on or off. Guests added by name are listed after them.
            SectionLabel("Who is this for?")
            (attendeeChoices + draft
                .attendees
                .filter { it.personId != null || it.groupId != null })
                .distinctBy { it.key }
                .forEach { choice ->
                    val selected = draft.attendees.any { it.key == choice.key }
                    SwitchRow(
                        title = choice.label,
                        help = if (choice.groupId != null) "Groups" else "People",
                        checked = selected,
                        onToggle = {
                            val next = if (selected) {
                                // Switching off is always allowed. Switching on at 100 attendees
                                // leaves the list unchanged.
                                draft.attendees.filter { it.key != choice.key }
                            } else if (draft.attendees.size < 100) {
                                draft.attendees + choice
                            } else {
                                draft.attendees
                            }
                            draft = draft.copy(attendees = next)
                        },
                    )
                }
            // Attendees with no person or group id are guests typed by name. They are shown apart
            // and can only be removed.
            draft.attendees
                .filter { it.personId == null && it.groupId == null }
                .forEach { choice ->
                    KeyValueRow(label = choice.label, value = "")
                    QuietButton("Remove") {
                        draft = draft.copy(
                            attendees = draft.attendees.filter { it.key != choice.key },
                        )
                    }
                }
            // The typed guest name is capped at 200 characters.
            TextField("Guest name", guestName, { guestName = it.take(200) })
            QuietButton("Add guest") {
                val name = guestName.trim()
                val guest = EventAttendee(displayName = name)
                // Blank names, names whose key is already listed, and additions past 100 are
                // ignored. The typed name is only cleared when the guest is added.
                if (name.isNotEmpty() &&
                    draft.attendees.size < 100 &&
                    draft.attendees.none { it.key == guest.key }
                ) {
                    draft = draft.copy(attendees = draft.attendees + guest)
                    guestName = ""
                }
            }
            // Shown at 100 or more, when neither switches nor "Add guest" can add anyone. Removing
            // still works.
            if (draft.attendees.size >= 100) {
                Text("Choose up to 100 attendees.", color = colors.text3)
            }
            if (attendeeSetupFailed) {
                Text(
                    "Some people or groups could not be loaded.",
                    color = colors.text3,
                )
            }

            if (editing) {
                // An existing event stays on its calendar, so it is only shown.
                calendars.firstOrNull { it.id == event?.calendarId }?.let { current ->
                    SectionLabel("Which calendar")
                    KeyValueRow(label = current.name, value = "")
                }
            } else {
                // With a single writable calendar no choice is shown, and the default from the
                // launch effect is used.
                val choices = model.writableCalendars()
                if (choices.isEmpty()) {
                    NotePanel(
                        title = "This household has no calendar yet",
                        body = AssistantCopy.render(
                            "One is made the first time something is put on it. " +
                                "Ask {assistant} to add something and it will be here.",
                            assistantName,
                        ),
                    )
                } else if (choices.size > 1) {
                    // Only asked when there is more than one to choose from.
                    SectionLabel("Which calendar")
                    Text(
                        "This household keeps more than one.",
                        color = colors.text3,
                        style = typeStyle(TypeStep.CAPTION),
                    )
                    choices.forEach { calendar ->
                        Segment(
                            title = calendar.name,
                            selected = chosenCalendarId == calendar.id,
                        ) { chosenCalendarId = calendar.id }
                    }
                }
            }

            // Events made here always have a time; say so for one that was all-day.
            if (draft.wasAllDay) {
                NotePanel(
                    title = "All day",
                    body = "Events made here have a time, because nothing reports " +
                        "which timezone this household keeps. An all-day event " +
                        "already on the calendar still shows, and changing it " +
                        "here leaves it all-day.",
                )
            }

            // An existing event keeps its own calendar; a new one goes on the
            // chosen calendar, or else the default one.
            val calendarId = event?.calendarId
                ?: chosenCalendarId
                ?: model.defaultCalendar()?.id

            PrimaryButton(
                if (editing) "Save the change" else "Put it on the calendar",
                phase is EventComposePhase.Submitting,
                phase !is EventComposePhase.Submitting && calendarId != null,
            ) {
                // The scope belongs to this screen, so leaving it cancels a save still running.
                scope.launch {
                    val saved = if (event == null) {
                        // calendarId is non-null here because the button is enabled only when it
                        // is.
                        model.add(draft, calendarId!!, householdId)
                    } else {
                        model.save(draft, event)
                    }
                    // On false the screen stays open and the draft is kept as typed.
                    if (saved) onSaved()
                }
            }
            QuietButton("Cancel") { onCancel() }
        }
    }

    // The dialogs sit outside ScreenView so they draw over the form. Dismissing the day dialog
    // closes without going on to the time.
    when (val current = picking) {
        null -> Unit
        is Picking.StartDate, is Picking.EndDate -> {
            val starting = current is Picking.StartDate
            // The start or end value the dialog is seeded from and writes back to.
            val zone = if (starting) draft.starts else draft.ends
            // OffsetDateTime.with(LocalDate) swaps only the date, so the time and offset already
            // on the value are kept until the time dialog changes them.
            DayDialog(
                initial = zone,
                onDismiss = { picking = null },
                onDayPicked = { day ->
                    val updated = zone.with(day)
                    draft = if (starting) draft.copy(starts = updated) else draft.copy(ends = updated)
                    // Straight on to the time.
                    picking = if (starting) Picking.StartTime else Picking.EndTime
                },
            )
        }
        is Picking.StartTime, is Picking.EndTime -> {
            val starting = current is Picking.StartTime
            val zone = if (starting) draft.starts else draft.ends
            ClockDialog(
                initial = zone,
                onDismiss = { picking = null },
                onTimePicked = { hour, minute ->
                    // Seconds and nanoseconds are cleared so the time is exactly the picked minute.
                    val updated = zone.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
                    draft = if (starting) draft.copy(starts = updated) else draft.copy(ends = updated)
                    picking = null
                },
            )
        }
    }
}

// Which part of the start or end is being picked.
private sealed interface Picking {
    /**
     * Picking a day leads to the matching time step. Cancelling a step clears the choice.
     */
    data object StartDate : Picking

    data object StartTime : Picking

    data object EndDate : Picking

    data object EndTime : Picking
}

// One date and time shown as a row, with a button to change it.
@Composable
private fun WhenRow(value: OffsetDateTime, onEdit: () -> Unit) {
    // Formatted in the value's own offset, with the device locale's date and time styles.
    val dateLabel = value.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL))
    val timeLabel = value.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
    KeyValueRow(label = "$dateLabel \u00b7 $timeLabel", value = "")
    QuietButton("Change") { onEdit() }
}

// Picks a day; the time is picked in the next prompt. Works in UTC.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DayDialog(
    initial: OffsetDateTime,
    onDismiss: () -> Unit,
    onDayPicked: (LocalDate) -> Unit,
) {
    // Seeded to the event's own day, at noon UTC.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial
            .toLocalDate()
            .atStartOfDay(ZoneOffset.UTC)
            .plusHours(12)
            .toInstant()
            .toEpochMilli(),
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            QuietButton("Save the change") {
                // No day chosen: just close.
                val picked = state.selectedDateMillis
                if (picked != null) {
                    // The picker's millis are turned back into a day in UTC, the zone the seed
                    // below was built in, so the chosen day comes back the same whatever zone the
                    // device is in.
                    onDayPicked(Instant.ofEpochMilli(picked).atZone(ZoneId.of("UTC")).toLocalDate())
                } else {
                    onDismiss()
                }
            }
        },
        dismissButton = {
            QuietButton("Cancel") { onDismiss() }
        },
    ) {
        DatePicker(state = state)
    }
}

/**
 * Picks an hour and minute for a start or end, shown on a 12-hour face.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ClockDialog(
    initial: OffsetDateTime,
    onDismiss: () -> Unit,
    onTimePicked: (hour: Int, minute: Int) -> Unit,
) {
    // Seeded to the event's own time rather than to now.
    val state = rememberTimePickerState(
        initialHour = initial.hour,
        initialMinute = initial.minute,
        is24Hour = false,
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            QuietButton("Save the change") {
                // TimePickerState.hour is 0 to 23 even with the 12-hour face shown, which is the
                // range withHour accepts.
                onTimePicked(state.hour, state.minute)
            }
        },
        dismissButton = {
            QuietButton("Cancel") { onDismiss() }
        },
    ) {
        TimePicker(state = state)
    }
}
