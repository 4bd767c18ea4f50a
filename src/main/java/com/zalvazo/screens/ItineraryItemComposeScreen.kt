/*
 * Builds one itinerary entry as an ItineraryItemDraft held in local Compose state and hands it to
 * TripDetailViewModel.add on submit, calling onDone only when add returns true. Every edit
 * replaces the draft with a copy, so the text fields, kind segments, day menu, switches and time
 * dialog all read and write that one value. The model's itemPhase flow drives the error summary
 * and the busy state of the submit button. A nullable picking value decides whether the time
 * dialog is shown and whether it edits the start or the end; WhenRow sets it.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.KeyValueRow
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.SwitchRow
import com.zalvazo.components.TextField
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.Trip
import com.zalvazo.net.TripsApi
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.launch

/**
 * Adding an itinerary entry. One form for both its day and its time. Nothing here
 * books anything.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItineraryItemComposeScreen(
    model: TripDetailViewModel,
    trip: Trip,
    assistantName: String?,
    /** The day this compose was opened on, or null. */
    initialDay: String? = null,
    onDone: () -> Unit,
) {
    val colors = localTheme.current
    val phase by model.itemPhase.collectAsState()
    val scope = rememberCoroutineScope()
    // The zone comes from the trip's zone id string and anchors the initial start and end times,
    // so they are in trip time, not device time.
    val zone = TripDates.zone(trip.timeZone)

    // Keyed on trip.id and initialDay, so opening for another trip or day starts a fresh draft.
    // The base date falls back to trip.startsOn, then today, whenever the earlier step gives null.
    // Only the times use that fallback: draft.day stays initialDay, so it is null unless the
    // screen was opened on a day.
    var draft by remember(trip.id, initialDay) {
        val base = initialDay?.let(TripDates::day) ?: TripDates.day(trip.startsOn) ?: LocalDate.now()
        // Example: for a base date of the 3rd, start is 09:00 on the 3rd in the trip zone and end
        // is 10:00.
        val start = base.atTime(9, 0).atZone(zone)
        mutableStateOf(ItineraryItemDraft(day = initialDay, starts = start, ends = start.plusHours(1)))
    }
    // Null means no time dialog is shown.
    var picking by remember { mutableStateOf<ItemPicking?>(null) }
    var dayMenuOpen by remember { mutableStateOf(false) }
    // The day list is recomputed only when the trip value changes.
    val days = remember(trip) { TripPlan.days(trip) }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp)) {
            Text("Add to the itinerary", color = colors.text, style = typeStyle(TypeStep.DISPLAY_SM))

            (phase as? ItemComposePhase.Error)?.let { ErrorSummary(listOf(it.message)) }

            TextField(
                label = "What",
                value = draft.title,
                onValueChange = { draft = draft.copy(title = it) },
                required = true,
            )

            SectionLabel("Kind")
            Row(horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp), verticalAlignment = Alignment.Top) {
                Segment("No kind", draft.kind == null, onClick = { draft = draft.copy(kind = null) })
                // The item kinds are split over two rows: "No kind" plus the first two on this
                // row, the rest on the next. A kind without a label from TripKinds shows its raw
                // string.
                TripsApi.ITEM_KINDS.take(2).forEach { kind ->
                    Segment(TripKinds.label(kind) ?: kind, draft.kind == kind, onClick = { draft = draft.copy(kind = kind) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp), verticalAlignment = Alignment.Top) {
                TripsApi.ITEM_KINDS.drop(2).forEach { kind ->
                    Segment(TripKinds.label(kind) ?: kind, draft.kind == kind, onClick = { draft = draft.copy(kind = kind) })
                }
            }
            // This caption is shown only for the "booking" kind; AssistantCopy.render fills in the
            // assistant's name.
            if (draft.kind == "booking") {
                Text(
                    AssistantCopy.render(
                        "A booking here is what the household wrote down. {assistant} has booked nothing and confirms nothing.",
                        assistantName,
                    ),
                    color = colors.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
            }

            SectionLabel("Day")
            // The chosen day is matched by iso string. If draft.day is not in the list, the row
            // reads "No particular day" while draft.day stays set.
            val chosen = days.firstOrNull { it.iso == draft.day }
            KeyValueRow("Day", chosen?.label ?: "No particular day")
            QuietButton("Day", onClick = { dayMenuOpen = true })
            // Picking an entry or dismissing the menu closes it.
            DropdownMenu(expanded = dayMenuOpen, onDismissRequest = { dayMenuOpen = false }) {
                DropdownMenuItem(
                    text = { Text("No particular day", style = typeStyle(TypeStep.BODY)) },
                    onClick = {
                        draft = draft.copy(day = null)
                        dayMenuOpen = false
                    },
                )
                days.forEach { choice ->
                    DropdownMenuItem(
                        text = { Text(choice.label, style = typeStyle(TypeStep.BODY)) },
                        onClick = {
                            draft = draft.copy(day = choice.iso)
                            dayMenuOpen = false
                        },
                    )
                }
            }
            // The "Has a time" switch is offered only once a day is set.
            if (draft.day == null) {
                Text(
                    "It goes under Any day. Pick a day to give it a time.",
                    color = colors.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
            } else {
                SwitchRow(
                    title = "Has a time",
                    help = "Off for something that can happen any time that day.",
                    checked = draft.hasTime,
                    onToggle = { draft = draft.copy(hasTime = !draft.hasTime) },
                )
            }

            // Time rows appear only when the draft's isTimed is true.
            if (draft.isTimed) {
                SectionLabel("Starts")
                WhenRow(draft.starts, "Starts") { picking = ItemPicking.Start }
                SwitchRow(
                    title = "Has an end",
                    help = "Off for something with a start and no end.",
                    checked = draft.hasEnd,
                    onToggle = { draft = draft.copy(hasEnd = !draft.hasEnd) },
                )
                // Hiding the end leaves draft.ends in place; only the row is removed.
                if (draft.hasEnd) {
                    SectionLabel("Ends")
                    WhenRow(draft.ends, "Ends") { picking = ItemPicking.End }
                }
                // The placeholder is replaced with the trip's zone id string as given.
                Text("Times in {zone}".replace("{zone}", trip.timeZone), color = colors.text3, style = typeStyle(TypeStep.CAPTION))
            }

            TextField(
                label = "Place",
                value = draft.place,
                onValueChange = { draft = draft.copy(place = it) },
                hint = "A name is enough. A map position is added later, and nothing is guessed.",
            )
            TextField(
                label = "Notes",
                value = draft.notes,
                onValueChange = { draft = draft.copy(notes = it) },
            )

            // While Submitting, the button is disabled, so a second add cannot start during one in
            // flight.
            val busy = phase is ItemComposePhase.Submitting
            // add runs in the composition's coroutine scope; on false the form stays open with the
            // draft unchanged.
            PrimaryButton("Add it", loading = busy, enabled = !busy, onClick = {
                scope.launch { if (model.add(draft, trip.timeZone)) onDone() }
            })
            QuietButton("Cancel", onClick = { onDone() })
        }
    }

    // The time dialog is shown whenever picking is non-null and closes by setting it back to null.
    when (val which = picking) {
        null -> Unit
        else -> {
            val editingStart = which == ItemPicking.Start
            val current = if (editingStart) draft.starts else draft.ends
            // The picker starts at the current start or end time, shown as a 12-hour clock.
            val pickerState = rememberTimePickerState(current.hour, current.minute, is24Hour = false)
            // A date picker dialog serves only as the frame for a TimePicker. Save keeps the date
            // and zone of the edited time and replaces just its hour and minute, with seconds and
            // nanos set to zero: a start of 09:00 on the 3rd with 14:30 picked becomes 14:30 on
            // the 3rd. The start and end are edited separately, so moving the start never moves
            // the end.
            DatePickerDialog(
                onDismissRequest = { picking = null },
                confirmButton = {
                    QuietButton("Save", onClick = {
                        val moved = current.withHour(pickerState.hour).withMinute(pickerState.minute).withSecond(0).withNano(0)
                        draft = if (editingStart) draft.copy(starts = moved) else draft.copy(ends = moved)
                        picking = null
                    })
                },
                dismissButton = { QuietButton("Cancel", onClick = { picking = null }) },
            ) {
                TimePicker(state = pickerState)
            }
        }
    }
}

/**
 * Shows a time in the short localized style of the default locale, such as 2:30 PM, with a button
 * whose press calls onClick to open the time dialog.
 */
@Composable
private fun WhenRow(time: ZonedDateTime, label: String, onClick: () -> Unit) {
    val formatted = time.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
    KeyValueRow(label, formatted)
    QuietButton(label, onClick = { onClick() })
}
