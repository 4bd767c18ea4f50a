package com.zalvazo.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.SectionLabel
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ItineraryItem
import com.zalvazo.theme.ThemeColors
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.CoroutineScope

/**
 * The trip screen's body once its state is known: the plan's sections,
 * packing lists, notes and the trip's own actions.
 */
@Composable
private fun TripDetailBody(
    colors: ThemeColors,
    assistantName: String,
    context: Context,
    scope: CoroutineScope,
    model: TripDetailViewModel,
    onRemoveTrip: () -> Unit,
    detailState: State<TripDetailState>,
    errorState: State<String?>,
    busyState: State<Boolean>,
    sheetState: MutableState<TripSheet?>,
    removalState: MutableState<Removal?>,
    pickedDayState: MutableState<TripPlan.Day?>,
    notesState: MutableState<String>,
    savedState: State<Boolean>,
) {
    when (val state = detailState.value) {
        TripDetailState.Loading -> CircularProgressIndicator(color = colors.accent)
        is TripDetailState.Error -> EmptyState("That did not load.", state.message)
        is TripDetailState.Populated -> {
            // Keyed on state.detail, so the sections are rebuilt only when a new detail arrives,
            // not on every recomposition caused by busy, error or notes changes.
            val sections = remember(state.detail) { TripPlan.sections(state.detail) }
            val timeZone = state.detail.trip.timeZone
            Header(state.detail.trip)
            errorState.value?.let { ErrorSummary(listOf(it)) }
            // All sheet openers write to sheetState and are disabled while busyState is true, so
            // no second sheet opens during a pending change.
            PrimaryButton(
                AssistantCopy.render("Plan this trip with {assistant}", assistantName),
                enabled = !busyState.value,
            ) { sheetState.value = TripSheet.Plan }
            Text(
                AssistantCopy.render(
                    "Opens a conversation with a draft, in General unless a thread was chosen for it. Nothing is sent until you send it.",
                    assistantName,
                ),
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
            QuietButton("Share plan") {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, TripPlanText.render(state.detail))
                // startActivity throws ActivityNotFoundException when nothing can handle the
                // chooser, so runCatching drops any failure and the tap then does nothing. The
                // shared text is rendered fresh from the current detail on every tap.
                runCatching { context.startActivity(Intent.createChooser(intent, null)) }
            }
            Who(
                state.detail,
                busyState.value,
                { sheetState.value = TripSheet.AddPerson },
                { sheetState.value = TripSheet.AddPet },
                { removalState.value = Removal.Person(it) },
                { removalState.value = Removal.Pet(it) },
            )
            // Move up, move down, edit, remove.
            val stopControls = StopControls(
                { stopMoveUp(scope, model, it) },
                { stopMoveDown(scope, model, it) },
                { stopEdit(scope, model, it) },
                { removalState.value = Removal.Stop(it) },
            )
            val stayControls = StayControls(
                { sheetState.value = TripSheet.Amenities(it.place) },
                { removalState.value = Removal.Stay(it) },
            )
            val onRemoveItem: (ItineraryItem) -> Unit = { removalState.value = Removal.Item(it) }
            val onPickDay: (TripPlan.Day) -> Unit = { pickedDayState.value = it }

            // Each dated section is skipped when empty, so a trip with only undated items shows no
            // day headings.
            if (sections.before.isNotEmpty()) {
                // With no base camp, the leading days are the whole itinerary. With one, they are
                // only the approach, so they get the "Road there" label.
                SectionLabel(if (sections.baseCamp == null) "Itinerary" else "Road there")
                for (day in sections.before) {
                    DayBlock(day, timeZone, busyState.value, stopControls, stayControls, onRemoveItem, onPickDay)
                }
            }
            sections.baseCamp?.let { baseCamp ->
                SectionLabel("Base camp")
                // The base camp stay is drawn once above its days and shares the same stay
                // controls as the stays in other sections.
                StayRow(baseCamp.stay, busyState.value, stayControls)
                for (day in baseCamp.days) {
                    DayBlock(day, timeZone, busyState.value, stopControls, stayControls, onRemoveItem, onPickDay)
                }
            }
            if (sections.after.isNotEmpty()) {
                SectionLabel("Road home")
                for (day in sections.after) {
                    DayBlock(day, timeZone, busyState.value, stopControls, stayControls, onRemoveItem, onPickDay)
                }
            }
            // Undated items have no DayBlock, so each row is drawn directly and removal goes
            // through the same onRemoveItem as dated items.
            if (sections.undated.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                    Text("Any day", color = colors.text, style = typeStyle(TypeStep.LABEL))
                    Text(
                        "Things not on a particular day yet.",
                        color = colors.text3,
                        style = typeStyle(TypeStep.CAPTION),
                    )
                    for (item in sections.undated) {
                        ItineraryRow(item, timeZone, busyState.value) { onRemoveItem(item) }
                    }
                }
            }
            QuietButton("Add to the itinerary", !busyState.value) { sheetState.value = TripSheet.AddItem() }
            QuietButton("Add a stop", !busyState.value) { sheetState.value = TripSheet.AddStop() }
            QuietButton("Add a stay", !busyState.value) { sheetState.value = TripSheet.AddStay }

            if (sections.route.isNotEmpty()) {
                SectionLabel("Route")
                Text(
                    "Stops with no day yet, in the order you will pass them.",
                    color = colors.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
                Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                    for (stop in sections.route) {
                        StopRow(stop, busyState.value, stopControls)
                    }
                }
            }
            if (sections.whereToStay.isNotEmpty()) {
                SectionLabel("Where to stay")
                Text(
                    "Stays with no night of their own: alternatives, and nights outside the trip.",
                    color = colors.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
                Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                    for (stay in sections.whereToStay) {
                        StayRow(stay, busyState.value, stayControls)
                    }
                }
            }

            SectionLabel("Packing")
            Text(
                "Lists on the trip. Each stays a household list.",
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
            // Unlike the other sections, Packing always shows its label and an explicit empty
            // line, so the attach button below always has context.
            if (sections.lists.isEmpty()) {
                Text("No list on this trip yet.", color = colors.text3, style = typeStyle(TypeStep.BODY_SM))
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                    for (list in sections.lists) {
                        PackingRow(
                            list,
                            busyState.value,
                            { sheetState.value = TripSheet.List(list) },
                            { removalState.value = Removal.Detach(list) },
                        )
                    }
                }
            }
            QuietButton("Attach a list", !busyState.value) { sheetState.value = TripSheet.AttachList }

            SectionLabel("Notes")
            Text(
                "Heads-ups for the whole trip: clocks, closures, what to skip.",
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
            // Typing only changes notesState. Nothing reaches the trip until "Save notes" is
            // pressed.
            BasicTextField(
                value = notesState.value,
                onValueChange = { notesState.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = (colors.hitMin * 2).dp)
                    .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
                    .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
                    .semantics { contentDescription = "Notes" }
                    .padding(colors.space.s2.dp),
                textStyle = typeStyle(TypeStep.BODY).copy(color = colors.text),
                cursorBrush = SolidColor(colors.accentText),
            )
            // Saving is offered only when the trimmed text differs from the stored notes.
            val notesChanged = !busyState.value &&
                notesState.value.trim() != (state.detail.trip.notes ?: "")
            // The button is also disabled while busy. A null stored note compares as the empty
            // string, so whitespace-only text on a trip with no notes never offers a save.
            QuietButton("Save notes", notesChanged) { saveNotes(scope, model, notesState) }
            if (savedState.value) {
                Text("Notes saved.", color = colors.text3, style = typeStyle(TypeStep.CAPTION))
            }

            PrimaryButton("Edit trip", enabled = !busyState.value) { sheetState.value = TripSheet.Edit }
            // The trip title goes to the confirm button for its prompt. removeTrip runs only after
            // that confirmation.
            DeleteConfirmButton("Remove trip", state.detail.trip.title, !busyState.value) {
                removeTrip(scope, model, onRemoveTrip)
            }
            Text(
                AssistantCopy.render(
                    "The trip comes off the list. Nothing here was booked by {assistant}, so nothing outside the household changes.",
                    assistantName,
                ),
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
        }
    }
}
