/*
 * Collects a trip draft (name, first and last day, time zone) in local Compose state and hands it
 * to TripComposeViewModel to plan a new trip or save an edited one. The view model's phase and
 * zoneSource flows drive the error summary, the caption under the time zone and the submit
 * button's loading and enabled states. The draft is rebuilt whenever the edited trip's id changes,
 * and an effect with the same key fills in the default zone for a new trip. Days are chosen
 * through TripDayDialog, which opens when pickingEnd is set, closes when it is cleared, and
 * converts between LocalDate and the picker's UTC milliseconds.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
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
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.TextField
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.Household
import com.zalvazo.net.Trip
import com.zalvazo.net.TripsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.launch

/**
 * Plans a new trip for [household], or edits [trip] when one is given.
 */
@Composable
fun TripComposeScreen(
    household: Household,
    api: TripsApi,
    /** Handed to [TripComposeViewModel]. */
    clock: AlertsApi,
    /** The trip to edit. Null plans a fresh one. */
    trip: Trip?,
    assistantName: String?,
    onSaved: () -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed only on household and api, so a new clock or assistantName alone keeps the existing
    // view model and its state.
    val viewModel = remember(household, api) {
        TripComposeViewModel(household, api, clock, assistantName)
    }
    // Both flows are collected as state, so each emission recomposes what reads them: phase feeds
    // the error summary and the submit button, zoneSource the caption.
    val phase by viewModel.phase.collectAsState()
    val zoneSource by viewModel.zoneSource.collectAsState()
    val theme = LocalTheme.current
    val editing = trip != null
    val scope = rememberCoroutineScope()

    // The zone of a new trip is filled in by the effect below.
    var draft by remember(trip?.id) {
        // Keying on trip?.id means passing a different trip throws away the current draft and
        // starts again from that trip, or from TripDraft's defaults when trip is null.
        mutableStateOf(trip?.let { TripDraft.editing(it) } ?: TripDraft())
    }
    var query by remember { mutableStateOf("") }
    // Null keeps the day dialog closed; any non-null value opens it at the bottom of this
    // function.
    var pickingEnd by remember { mutableStateOf<Boolean?>(null) }

    // Only a new trip gets the default zone; an edited trip keeps its own.
    LaunchedEffect(trip?.id) {
        // Uses the same key as the draft's remember, so each freshly built draft for a new trip
        // gets its zone again.
        if (trip == null) draft = draft.copy(zone = viewModel.defaultZone())
    }

    ScreenView {
        Column(
            verticalArrangement = Arrangement.spacedBy(theme.space.s3.dp),
        ) {
            Text(
                text = if (editing) "Edit trip" else "Plan a trip",
                color = theme.text,
                style = typeStyle(TypeStep.DISPLAY_SM),
            )
            (phase as? TripComposePhase.Error)?.let { ErrorSummary(listOf(it.message)) }

            KeyValueRow(label = "Household", value = household.name)

            TextField(
                label = "Name",
                value = draft.title,
                onValueChange = { draft = draft.copy(title = it) },
                singleLine = true,
            )

            SectionLabel("First day")
            KeyValueRow(
                label = "First day",
                value = draft.starts.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)),
            )
            // False opens the dialog on the first day. The dialog is drawn outside ScreenView.
            QuietButton("First day") { pickingEnd = false }

            SectionLabel("Last day")
            KeyValueRow(
                label = "Last day",
                value = draft.ends.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)),
            )
            QuietButton("Last day") { pickingEnd = true }

            KeyValueRow(label = "Time zone", value = draft.zone)
            // Only on a new trip: an edited trip has its own zone.
            if (!editing) {
                Text(
                    text = if (zoneSource == ZoneSource.HOUSEHOLD) {
                        "The household's own clock."
                    } else {
                        "This phone's clock. The household's could not be read."
                    },
                    color = theme.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
            }

            TextField(label = "Find a time zone", value = query, onValueChange = { query = it })
            // Recomputed on every recomposition from the current query.
            val matches = TripZones.matches(query)
            // A blank query never shows the hint, even when matches is empty.
            if (query.isNotBlank() && matches.isEmpty()) {
                Text(
                    text = "No time zone matches that.",
                    color = theme.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
            }
            // Picking a zone also clears the query, so the next recomposition computes matches
            // from an empty query.
            matches.forEach { zone ->
                Segment(title = zone, selected = draft.zone == zone) {
                    draft = draft.copy(zone = zone)
                    query = ""
                }
            }

            // While submitting, the button shows progress and is disabled.
            PrimaryButton(
                label = if (editing) "Save" else "Plan it",
                loading = phase is TripComposePhase.Submitting,
                enabled = phase !is TripComposePhase.Submitting,
            ) {
                // rememberCoroutineScope is cancelled when the screen leaves composition, which
                // also cancels a save still in flight. onSaved runs only when the view model
                // returns true; otherwise the screen stays and phase may hold an error.
                scope.launch {
                    // An edit passes the original trip along with the draft to save; a new trip
                    // goes through plan with the draft alone.
                    val saved = if (trip != null) viewModel.save(draft, trip) else viewModel.plan(draft)
                    if (saved) onSaved()
                }
            }
            QuietButton("Cancel") { onCancel() }
        }
    }

    // True picks the last day, false the first day.
    pickingEnd?.let { end ->
        val anchor = if (end) draft.ends else draft.starts
        // The dialog opens on the day currently in the draft. Picking writes only the chosen end
        // and clears pickingEnd, which closes the dialog.
        TripDayDialog(
            at = anchor,
            onDismiss = { pickingEnd = null },
            onPicked = { day ->
                draft = if (end) draft.copy(ends = day) else draft.copy(starts = day)
                pickingEnd = null
            },
        )
    }
}

/**
 * Picks one local day. The picker works in UTC milliseconds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripDayDialog(
    at: LocalDate,
    onDismiss: () -> Unit,
    onPicked: (LocalDate) -> Unit,
) {
    // For a day D, the start of D in UTC plus 12 hours is an instant whose UTC date is still D.
    // Reading it back in UTC therefore yields D again.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = at
            .atStartOfDay(ZoneOffset.UTC)
            // Noon UTC on that day.
            .plusHours(12)
            .toInstant()
            .toEpochMilli(),
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            QuietButton("Save") {
                // selectedDateMillis is null when no day is selected, and Save then acts like
                // Cancel.
                val millis = state.selectedDateMillis
                if (millis != null) {
                    // Converting in UTC, the zone used for the initial value, maps the picker's
                    // millis back to the chosen calendar day whatever the phone's own zone.
                    onPicked(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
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
