/*
 * Renders a sheet that gathers a stop draft in local Compose state and hands it to the view model
 * on submit. Every field edit replaces the draft with a copy that changes one field, and the day
 * picker offers only the days derived from the trip. The model's stop phase drives two things: the
 * error summary and the submit button's loading and disabled state. Submitting runs addStop in a
 * coroutine, and the sheet is closed only when that call returns true.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.KeyValueRow
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.SwitchRow
import com.zalvazo.components.TextField
import com.zalvazo.net.Trip
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * The add-a-stop sheet. A name is enough; the day, detour, optional flag and
 * notes can be filled in as well.
 *
 * [initialDate] preselects the day. The draft stays in place when the model
 * reports that adding the stop failed; [onDone] runs only on success or cancel.
 */
@Composable
fun AddStopSheet(
    model: TripDetailViewModel,
    trip: Trip,
    initialDate: String? = null,
    onDone: () -> Unit,
) {
    val c = LocalTheme.current
    // Collected as state, so each phase change from the model recomposes the sheet.
    val phase by model.stopPhase.collectAsState()
    val scope = rememberCoroutineScope()
    // The remember has no key, so initialDate is read only on first composition and later changes
    // to it are ignored.
    var draft by remember { mutableStateOf(StopDraft(onDate = initialDate)) }
    var dayMenuOpen by remember { mutableStateOf(false) }
    // The day list is rebuilt only when a different trip is passed in.
    val days = remember(trip) { TripPlan.days(trip) }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s3.dp)) {
            Text("Add a stop", style = typeStyle(TypeStep.DISPLAY), color = c.text)

            (phase as? FormPhase.Error)?.let { err ->
                ErrorSummary(listOf(err.message))
            }

            TextField(
                label = "Place",
                value = draft.place,
                onValueChange = { draft = draft.copy(place = it) },
                required = true,
                hint = "A name is enough. A map position is added later, and nothing is guessed.",
            )

            SectionLabel("Which day")
            // An onDate that matches none of the trip's days still shows "No day yet", though the
            // draft keeps that value.
            val dayLabel = days.firstOrNull { it.iso == draft.onDate }?.label ?: "No day yet"
            KeyValueRow("Which day", dayLabel)
            QuietButton("Which day", onClick = { dayMenuOpen = true })
            DropdownMenu(expanded = dayMenuOpen, onDismissRequest = { dayMenuOpen = false }) {
                DropdownMenuItem(text = { Text("No day yet") }, onClick = {
                    draft = draft.copy(onDate = null); dayMenuOpen = false
                })
                // Picking a day stores its iso string, which is the value the label lookup above
                // matches against.
                days.forEach { d ->
                    DropdownMenuItem(text = { Text(d.label, style = typeStyle(TypeStep.BODY)) }, onClick = {
                        draft = draft.copy(onDate = d.iso); dayMenuOpen = false
                    })
                }
            }

            // Detour stays the raw typed text, because a Number keyboard changes only which keys
            // are shown and does not filter input.
            TextField(
                label = "Detour, in minutes",
                value = draft.detour,
                onValueChange = { draft = draft.copy(detour = it) },
                hint = "Round trip off the route, your own estimate. Nothing here is measured.",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )

            // The toggle flips the draft's current value and ignores any value the row might pass.
            SwitchRow(
                title = "Optional",
                help = "An option for that day rather than a must.",
                checked = draft.isOptional,
                onToggle = { draft = draft.copy(isOptional = !draft.isOptional) },
            )

            TextField(
                label = "Notes",
                value = draft.notes,
                onValueChange = { draft = draft.copy(notes = it) },
            )

            // Disabling the button while Submitting stops a second tap from starting a second
            // addStop.
            PrimaryButton("Add the stop", loading = phase is FormPhase.Submitting, enabled = phase !is FormPhase.Submitting) {
                // The coroutine is tied to this composition, so it is cancelled if the sheet
                // leaves the screen.
                scope.launch { if (model.addStop(draft)) onDone() }
            }
            // Cancel closes the sheet without touching the model or the phase.
            QuietButton("Cancel", onClick = { onDone() })
        }
    }
}
