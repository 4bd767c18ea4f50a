/*
 * Renders a form for adding a stay to a trip and submits it through the view model. The draft
 * lives in composition state, reseeded whenever the trip changes. The model's stay phase drives
 * the error summary and the button's loading state. A nullable flag opens one date dialog for
 * either check-in or check-out, and the chosen day is written back to the matching field. The
 * sheet closes through onDone after a successful add or on cancel.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.zalvazo.net.Trip
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.launch

/**
 * The add-a-stay sheet.
 *
 * The draft is local state, remembered per trip. One day picker serves both the
 * check-in and the check-out date.
 */
@Composable
fun AddStaySheet(
    model: TripDetailViewModel,
    trip: Trip,
    onDone: () -> Unit,
) {
    val t = LocalTheme.current
    // Collected as state so the sheet recomposes when a submission starts, fails or finishes.
    val phase by model.stayPhase.collectAsState()
    val scope = rememberCoroutineScope()

    // Start at noon on the trip's first day, checking out at noon the day after.
    // Without a start day the draft keeps its defaults.
    var draft by remember(trip) {
        // Keying remember on trip means a different trip discards the current edits and derives
        // fresh dates. For example, a trip starting on the 3rd gives check-in at noon on the 3rd
        // and check-out at noon on the 4th.
        val anchor = TripDates.day(trip.startsOn)?.atStartOfDay(TripDates.zone(trip.timeZone))
            ?.plusHours(12)
        mutableStateOf(if (anchor == null) StayDraft() else StayDraft(checkIn = anchor, checkOut = anchor.plusDays(1)))
    }
    var picking by remember { mutableStateOf<Boolean?>(null) } // null, false check-in, true check-out

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
            Text("Add a stay", style = typeStyle(TypeStep.DISPLAY), color = t.text)

            // A property delegated with by cannot be smart-cast, so the phase is copied to a local
            // before the is check.
            val done = phase
            if (done is FormPhase.Error) ErrorSummary(listOf(done.message))

            TextField(
                label = "Place",
                value = draft.place,
                onValueChange = { draft = draft.copy(place = it) },
                enabled = true,
                hint = "A town or an area is enough. Put the neighbourhoods to look in under notes.",
            )

            SectionLabel("Check in")
            // Only the date part is shown, in the full localized style, so the stored noon time
            // never appears.
            KeyValueRow("Check in", draft.checkIn.toLocalDate().format(
                DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)))
            // Setting the flag to false opens the dialog below for check-in.
            QuietButton("Check in", onClick = { picking = false })

            SectionLabel("Check out")
            KeyValueRow("Check out", draft.checkOut.toLocalDate().format(
                DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)))
            QuietButton("Check out", onClick = { picking = true })

            TextField(
                label = "Booking reference",
                value = draft.bookingRef,
                onValueChange = { draft = draft.copy(bookingRef = it) },
                hint = "Only if you have one.",
            )
            TextField(
                label = "Notes",
                value = draft.notes,
                onValueChange = { draft = draft.copy(notes = it) },
            )

            Text(
                "Nothing here is booked. A stay is where the household plans to sleep.",
                style = typeStyle(TypeStep.CAPTION),
                color = t.text3,
            )

            // Disabling the button while a submission is running stops a second tap from launching
            // another add.
            val submitting = phase is FormPhase.Submitting
            PrimaryButton(
                label = "Add the stay",
                loading = submitting,
                enabled = !submitting,
                onClick = {
                    scope.launch {
                        // Close the sheet only when the stay was added.
                        if (model.addStay(draft, trip.timeZone)) onDone()
                    }
                },
            )
            // Closes without calling addStay, so the draft is never submitted.
            QuietButton("Cancel", onClick = { onDone() })
        }
    }

    // The dialog exists only while the flag is non-null. True seeds it from check-out and writes
    // check-out; false does the same for check-in.
    picking?.let { isCheckOut ->
        val anchor = if (isCheckOut) draft.checkOut else draft.checkIn
        TripDayDialog(
            at = anchor.toLocalDate(),
            onDismiss = { picking = null },
            onPicked = { date ->
                // Noon on the chosen day, in the trip's zone.
                val at = date.atStartOfDay(TripDates.zone(trip.timeZone)).plusHours(12)
                draft = if (isCheckOut) draft.copy(checkOut = at) else draft.copy(checkIn = at)
                picking = null
            },
        )
    }
}
