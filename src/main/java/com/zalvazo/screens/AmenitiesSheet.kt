/*
 * Shows a sheet where the user ticks the amenities of one trip place and saves them through the
 * view model. A local set of chosen keys starts from the place and changes with each tapped
 * segment. The model's amenities phase drives the error summary and the Save button's loading and
 * disabled state. Save runs in a coroutine and calls onDone only when setAmenities returns true,
 * while Cancel calls onDone without saving.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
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
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.net.TripPlace
import com.zalvazo.net.TripsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

// The amenities sheet: tick what a place has; unticked means unknown.

@Composable
fun AmenitiesSheet(
    model: TripDetailViewModel,
    place: TripPlace,
    onDone: () -> Unit,
) {
    val theme = LocalTheme.current
    // Collecting the phase recomposes the sheet each time the model changes it.
    val phase by model.amenitiesPhase.collectAsState()
    val scope = rememberCoroutineScope()

    // Starts from the amenities the place already carries.
    var chosen by remember(place) {
        // Keyed on place, so a different place resets the selection, and a null amenity list
        // starts as an empty set.
        mutableStateOf(place.amenities.orEmpty().toSet())
    }

    ScreenView {
        Column(
            verticalArrangement = Arrangement.spacedBy(theme.space.s3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // For a place named "Harbour Inn", the title reads "What Harbour Inn has".
            Text(
                "What {place} has".replace("{place}", place.name),
                style = typeStyle(TypeStep.DISPLAY),
                color = theme.text,
            )

            Text(
                "Tick what you know the place has. Unticked means unknown.",
                style = typeStyle(TypeStep.CAPTION),
                color = theme.text3,
            )

            // Shows the save error, if there is one.
            (phase as? FormPhase.Error)?.let { error -> ErrorSummary(listOf(error.message)) }

            // Lays the amenities out three to a row.
            for (row in TripsApi.AMENITIES.chunked(3)) {
                // Chunking by three puts any remainder in a shorter last row, so seven keys give
                // rows of 3, 3 and 1.
                Row(horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp)) {
                    for (amenity in row) {
                        // Each tap removes a ticked key or adds an unticked one, and because
                        // chosen is a set a key is never held twice.
                        Segment(
                            title = amenityLabel(amenity),
                            selected = amenity in chosen,
                            onClick = {
                                chosen = if (amenity in chosen) chosen - amenity else chosen + amenity
                            },
                        )
                    }
                }
            }

            // While a save is in flight the button is disabled, so a second tap cannot launch
            // another save.
            val submitting = phase is FormPhase.Submitting

            PrimaryButton(
                label = "Save",
                loading = submitting,
                enabled = !submitting,
                onClick = {
                    scope.launch {
                        // Keeps the order of TripsApi.AMENITIES.
                        val ordered = TripsApi.AMENITIES.filter { it in chosen }
                        // If setAmenities returns false the sheet stays open, so the error phase
                        // can be shown.
                        if (model.setAmenities(ordered, place)) onDone()
                    }
                },
            )

            // Only local state holds the ticks, so leaving here discards them without touching the
            // model.
            QuietButton("Cancel", onClick = { onDone() })
        }
    }
}

// Display label for an amenity key; unknown keys are shown as they are.
fun amenityLabel(word: String): String = when (word) {
    "step_free" -> "Step-free"
    "high_chair" -> "High chair"
    "cot" -> "Cot"
    "kitchen" -> "Kitchen"
    "pets" -> "Takes pets"
    "parking" -> "Parking"
    else -> word
}
