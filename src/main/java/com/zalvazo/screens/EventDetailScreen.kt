/*
 * Shows one calendar event in detail by pairing a list row with the fuller CalendarEvent the view
 * model loads. When the screen is first composed it calls model.open(row), then follows the
 * model's phase, event, calendars and note flows. Until the event arrives, the title, time, place
 * and all-day flag fall back to the row. Removal runs model.remove in a coroutine and calls
 * onRemoved only when that returns true. whenLine turns the start and end strings into one
 * readable line.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.KeyValueRow
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.CalendarEvent
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

/**
 * The full shape of one event on the calendar.
 *
 * Anyone may read it, so a viewer gets everything here; a read-only phase shows a note in place
 * of the buttons for changing or removing the event.
 */
@Composable
fun EventDetailScreen(
    model: CalendarWriteViewModel,
    row: AggregateEvent,
    assistant: String?,
    onRemoved: () -> Unit,
    onEdit: (CalendarEvent) -> Unit,
) {
    val t = LocalTheme.current
    val scope = rememberCoroutineScope()
    val phase by model.detailPhase.collectAsState()
    val event by model.event.collectAsState()
    val calendars by model.calendars.collectAsState()
    val note by model.note.collectAsState()
    // Local flag that disables both buttons while a removal is in flight. It is reset before
    // onRemoved runs, so a removal that returns false enables the buttons again.
    var working by remember { mutableStateOf(false) }

    // Keyed on row.id, so showing a different row calls open again, while recomposing with the
    // same row does not.
    LaunchedEffect(row.id) { model.open(row) }
    // With a Unit key this runs only when the screen leaves composition, so its note is cleared
    // and does not carry over to the next screen.
    DisposableEffect(Unit) { onDispose { model.clearNote() } }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
            Text(event?.title ?: row.title, color = t.text, style = typeStyle(TypeStep.DISPLAY_SM))

            // Captured as current so the Error branch can read its message. Every other phase,
            // including ReadOnly and Removing, falls through to the full detail below.
            when (val current = phase) {
                is EventDetailPhase.Loading -> CircularProgressIndicator(color = t.accentSolid)
                is EventDetailPhase.Unavailable -> NotePanel(
                    "That event is not on this household's calendar",
                    "It may have come off since this screen was drawn. Going back reloads the list.",
                )
                is EventDetailPhase.Error -> ErrorSummary(listOf(current.message))
                else -> {
                    SectionLabel("When")
                    KeyValueRow(whenLine(event, row), row.household)

                    SectionLabel("Where")
                    // The fallback order is the loaded event's location, then the row's location,
                    // then the placeholder.
                    Text(
                        event?.location ?: row.location ?: "No place written down.",
                        color = t.text2,
                        style = typeStyle(TypeStep.BODY),
                    )

                    SectionLabel("Notes")
                    // Notes come only from the loaded event, so the placeholder shows while it
                    // loads. A null or empty string also gets the placeholder.
                    Text(
                        event?.notes?.takeIf { it.isNotEmpty() } ?: "Nothing written down.",
                        color = t.text2,
                        style = typeStyle(TypeStep.BODY),
                    )

                    // This section appears only when the event has loaded and its calendarId
                    // matches one of the model's calendars; otherwise it is left out.
                    event?.let { e ->
                        calendars.firstOrNull { it.id == e.calendarId }?.let { calendar ->
                            SectionLabel("Which calendar")
                            KeyValueRow(
                                if (calendar.ownedByUs || calendar.ownerHousehold == null) {
                                    calendar.name
                                } else {
                                    "${calendar.name} · ${"Shared from {household}".replace("{household}", calendar.ownerHousehold)}"
                                },
                                "",
                            )
                        }
                    }

                    SectionLabel("Who is this for?")
                    // This is empty until the event loads, so "No attendees" shows during loading.
                    val attendees = event?.attendees.orEmpty()
                    if (attendees.isEmpty()) {
                        Text("No attendees", color = t.text3)
                    }
                    for (attendee in attendees) {
                        // Members with a null displayName are dropped, so a group with no named
                        // members gets an empty value.
                        KeyValueRow(attendee.label, attendee.members.mapNotNull { it.displayName }.joinToString(", "))
                    }

                    if (event?.allDay ?: row.allDay) {
                        NotePanel(
                            "All day",
                            "Events made here have a time, because nothing reports which timezone this " +
                                "household keeps. An all-day event already on the calendar still shows, and " +
                                "changing it here leaves it all-day.",
                        )
                    }

                    // Only ReadOnly swaps the controls for this note. Every other phase reaching
                    // this branch offers them once the event exists.
                    if (phase is EventDetailPhase.ReadOnly) {
                        NotePanel(
                            "Changing the calendar is not yours to do here",
                            "Seeing what is on belongs to everyone in the household. Adding, moving and " +
                                "removing belongs to whoever manages it.",
                        )
                    } else {
                        // The controls need the loaded CalendarEvent, so nothing shows here while
                        // only the row is known.
                        event?.let { e ->
                            PrimaryButton("Change this event", enabled = !working) { onEdit(e) }
                            // The Removing check also blocks a second removal while the model is
                            // still in that phase.
                            DeleteConfirmButton(
                                label = "Take this off the calendar",
                                body = row.title,
                                enabled = !working && phase !is EventDetailPhase.Removing,
                            ) {
                                working = true
                                // The rememberCoroutineScope scope is cancelled when the screen
                                // leaves composition, so a removal still pending then never
                                // reaches onRemoved.
                                scope.launch {
                                    val done = model.remove(e)
                                    working = false
                                    if (done) onRemoved()
                                }
                            }
                            // {household} is filled in here; the text and the possibly null
                            // assistant are then passed to AssistantCopy.render.
                            Text(
                                AssistantCopy.render(
                                    ("It comes off for everyone in {household}. The server keeps the row, so " +
                                        "{assistant} can put it back.").replace("{household}", row.household),
                                    assistant,
                                ),
                                modifier = Modifier.padding(top = t.space.s1.dp),
                                color = t.text3,
                                style = typeStyle(TypeStep.CAPTION),
                            )
                        }
                    }
                }
            }

            // This sits outside the phase switch, so a model note shows under every phase,
            // including Loading and Error.
            if (note.isNotEmpty()) NotePanel("Calendar", note)
        }
    }
}

// The date, then the start time and, when there is one, the end time; an all-day event shows only
// the date.
private fun whenLine(event: CalendarEvent?, row: AggregateEvent): String {
    // Values from the loaded event win, and the row fills in anything that is missing.
    val allDay = event?.allDay ?: row.allDay
    val start = event?.startsAt ?: row.startsAt
    // If the start cannot be parsed, the result is "All day" whatever the allDay flag says.
    val startInstant = EventDraft.parseOffset(start) ?: return "All day"
    // The localized formatter uses the default locale when it runs.
    val date = startInstant.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL))
    if (allDay) return date
    val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    val end = event?.endsAt ?: row.endsAt
    // A missing end and an unparseable end both give the start-only form.
    val endInstant = end?.let { EventDraft.parseOffset(it) }
    // A 6:00 PM start and a 7:30 PM end give the date, a dot, then 6:00 PM–7:30 PM.
    return if (endInstant == null) {
        "$date · ${startInstant.format(time)}"
    } else {
        "$date · ${startInstant.format(time)}–${endInstant.format(time)}"
    }
}
