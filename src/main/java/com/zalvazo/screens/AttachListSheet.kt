/*
 * Shows a sheet that lists the home's packing lists for one trip and lets the user attach one or
 * create and attach a new one, all through TripDetailViewModel. The sheet reads the model's list
 * phase and household lists as state and asks the model to load them when it opens. Each user
 * action runs in a coroutine from the sheet's own scope. While the phase is Submitting, the list
 * rows and the create button stop taking input. HomeListRow draws one list and is tappable only
 * while that list is not yet attached.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.TextField
import com.zalvazo.net.HouseholdList
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/** Attach a household packing list to this trip, or make a new one and attach it.
 A list still belongs to its home afterwards. */
@Composable
fun AttachListSheet(model: TripDetailViewModel, onDone: () -> Unit) {
    val colours = LocalTheme.current
    // The phase picks which branch of the when below is drawn, and collectAsState recomposes the
    // sheet whenever the model publishes a new phase.
    val phase by model.listPhase.collectAsState()
    val lists by model.householdLists.collectAsState()
    val scope = rememberCoroutineScope()
    // Held with remember, so the typed title survives recompositions but starts empty again when
    // the sheet re-enters composition.
    var title by remember { mutableStateOf("") }

    // Keyed on tripId, so this runs once when the sheet opens and again only if the trip id
    // changes; a change cancels any run still in progress.
    LaunchedEffect(model.tripId) { model.prepareLists() }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(colours.space.s3.dp)) {
            Text("Packing lists", color = colours.text, style = typeStyle(TypeStep.DISPLAY))
            Text(
                "A list on the trip stays a household list. Taking it off the trip keeps the list.",
                color = colours.text3,
                style = typeStyle(TypeStep.CAPTION),
            )

            SectionLabel("From the home's lists")
            // Binding phase to a plain val lets the Error branch read current.message through a
            // smart cast, which the delegated phase property cannot get.
            when (val current = phase) {
                AttachListPhase.Loading ->
                    CircularProgressIndicator(color = colours.accent)
                is AttachListPhase.Error -> {
                    ErrorSummary(listOf(current.message))
                    Text(
                        "The home's lists could not be read. A new one can still be made below.",
                        color = colours.text3, style = typeStyle(TypeStep.CAPTION),
                    )
                }
                // Submitting keeps the lists on screen during an attach or create; the rows only
                // go inert through busy.
                AttachListPhase.Submitting, is AttachListPhase.Populated -> {
                    // An empty home shows this note, and the new-list form below stays usable.
                    if (lists.isEmpty()) {
                        Text("No lists in this home yet.",
                            color = colours.text3, style = typeStyle(TypeStep.BODY_SM))
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(colours.space.s2.dp)) {
                            for (list in lists) {
                                // isAttached is asked again for every row on each recomposition,
                                // so the row updates once the model's answer changes.
                                val attached = model.isAttached(list)
                                HomeListRow(
                                    list = list,
                                    attached = attached,
                                    busy = phase is AttachListPhase.Submitting,
                                    onAttach = { scope.launch { model.attach(list) } },
                                )
                            }
                        }
                    }
                }
            }

            SectionLabel("New packing list")
            TextField(
                label = "Title",
                value = title,
                onValueChange = { title = it },
                requestFocus = true,
            )
            // Computed outside the when so the button sees Submitting even when the list section
            // is showing Loading or Error.
            val busy = phase is AttachListPhase.Submitting
            PrimaryButton(
                label = "Make it and attach it",
                loading = busy,
                enabled = !busy && title.isNotBlank(),
                onClick = {
                    scope.launch {
                        // The field is cleared only when createAndAttach reports success, so after
                        // a failure the typed title stays for another try.
                        if (model.createAndAttach(title)) title = ""
                    }
                },
            )

            // onDone is called at once; coroutines launched from scope are cancelled when the
            // sheet leaves the composition.
            QuietButton(title = "Done", onClick = onDone)
        }
    }
}

/**
 * The whole row is one button that is disabled when the list is attached or a submission is
 * running, so it cannot attach a list that is already on the trip.
 */
@Composable
private fun HomeListRow(
    list: HouseholdList,
    attached: Boolean,
    busy: Boolean,
    onAttach: () -> Unit,
) {
    val colours = LocalTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = colours.hitMin.dp)
            .background(colours.raised, RoundedCornerShape(colours.radius.inner.dp))
            .border(1.dp, colours.line, RoundedCornerShape(colours.radius.inner.dp))
            .clickable(
                enabled = !attached && !busy,
                role = Role.Button,
                onClick = onAttach,
            )
            .padding(horizontal = colours.space.s3.dp, vertical = colours.space.s2.dp),
        horizontalArrangement = Arrangement.spacedBy(colours.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(colours.space.s1.dp),
        ) {
            Text(list.title, color = if (attached) colours.text3 else colours.text,
                style = typeStyle(TypeStep.TITLE))
            // The caption is built from the list's openItems count by TripPlanFormat.open.
            Text(TripPlanFormat.open(list.openItems),
                color = colours.text3, style = typeStyle(TypeStep.CAPTION))
        }
        // A busy row that is not attached still reads "Attach" even though taps are disabled until
        // the submission ends.
        if (attached) {
            Text("on the trip", color = colours.text3, style = typeStyle(TypeStep.CAPTION))
        } else {
            Text("Attach", color = colours.accentText, style = typeStyle(TypeStep.LABEL))
        }
    }
}
