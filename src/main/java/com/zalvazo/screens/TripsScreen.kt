/*
 * Shows a household's trips and switches between three full-screen modes: the list, a compose
 * screen for a trip not yet made, and an assistant entry seeded with a trip-plan draft.
 * TripsScreen keeps one TripsViewModel per household and api, collects its state, and loads when
 * the model is built and again after a save. Two local flags choose the mode. Each non-list mode
 * returns early and installs a back handler that clears its flag. The list branches on TripsState,
 * and TripRow draws each trip with its labels from TripDates.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.ChipTone
import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.StateChip
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.Trip
import com.zalvazo.net.TripsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/**
 * The trip list. A trip is a name and two dates; the people coming and the
 * items planned on each day fill in as the trip takes shape.
 */
@Composable
fun TripsScreen(
    household: Household,
    api: TripsApi,
    clock: AlertsApi,
    assistantName: String?,
    onOpen: (Trip) -> Unit,
) {
    // Keyed on household and api only, so a change to assistantName alone keeps the existing model
    // and whatever name it was built with.
    val model = remember(household, api) {
        TripsViewModel(household, api, assistantName)
    }
    // Each new value emitted by the model's state recomposes the screen, which re-runs the when
    // below.
    val state by model.state.collectAsState()
    val theme = LocalTheme.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Held with remember, not rememberSaveable, so these survive recomposition but reset to the
    // list if this composable leaves the composition.
    var composing by remember { mutableStateOf(false) }
    var assisting by remember { mutableStateOf(false) }

    // Keyed on the model, so the list reloads whenever a new model is built and not on every
    // recomposition.
    LaunchedEffect(model) { model.load() }

    // Assistant mode is checked first. Both flags are set only from buttons shown in list mode, so
    // at most one of them is true at a time.
    if (assisting) {
        // Composed only inside this branch, so Back closes the assistant and returns to the list
        // instead of leaving the screen.
        androidx.activity.compose.BackHandler { assisting = false }
        // The assistant reaches households through a HouseholdsApi built on the trips api's own
        // client, and it starts from the list-level draft.
        AssistantEntry(
            household = household,
            api = HouseholdsApi(api.client),
            draft = TripPlanDraft.forList(),
            closeTitle = "Back to the trip",
            onBack = { assisting = false },
        )
        // Returning here keeps the list from drawing underneath the assistant.
        return
    }

    if (composing) {
        androidx.activity.compose.BackHandler { composing = false }
        // Receives trip = null because nothing exists yet. On save, the flag is cleared and load
        // runs again in the screen's scope so the new trip shows up.
        TripComposeScreen(
            household = household,
            api = api,
            clock = clock,
            trip = null,
            assistantName = assistantName,
            onCancel = { composing = false },
            onSaved = {
                composing = false
                scope.launch { model.load() }
            },
        )
        return
    }

    ScreenView {
        Text("Trips", color = theme.text, style = typeStyle(TypeStep.DISPLAY))
        Text(
            text = household.name,
            color = theme.text2,
            style = typeStyle(TypeStep.BODY),
        )

        // Binding the state to s lets the Error and Populated branches read their fields through
        // smart casts.
        when (val s = state) {
            TripsState.Loading -> CircularProgressIndicator(color = theme.accent)
            // An empty list still offers both ways to plan a trip, so a household's first trip can
            // be started from here.
            TripsState.Empty -> {
                EmptyState(
                    title = "No trips planned",
                    body =
                        "A trip is a name and two dates. Who is coming and what " +
                            "happens each day fill in as it takes shape.",
                )
                PrimaryButton("Plan a trip") { composing = true }
                QuietButton(
                    AssistantCopy.render("Plan a trip with {assistant}", assistantName),
                ) { assisting = true }
                Text(
                    text = AssistantCopy.render(
                        "Opens a conversation with a draft, in General unless a " +
                            "thread was chosen for it. Nothing is sent until you send it.",
                        assistantName,
                    ),
                    color = theme.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
            }
            // Unavailable and Refused show only a note with no actions, since planning cannot
            // succeed in either case.
            TripsState.Unavailable -> NotePanel(
                title = "Trips are not on this server",
                body = "The server has no route for trips yet.",
            )
            TripsState.Refused -> NotePanel(
                title = "Your seat does not reach the trips",
                body =
                    "Trips are planned by the Creator and Managers of this " +
                        "household. Your seat is not one of them.",
            )
            is TripsState.Error -> EmptyState(title = "That did not load.", body = s.message)
            is TripsState.Populated -> {
                PrimaryButton("Plan a trip") { composing = true }
                QuietButton(
                    AssistantCopy.render("Plan a trip with {assistant}", assistantName),
                ) { assisting = true }
                Text(
                    text = AssistantCopy.render(
                        "Opens a conversation with a draft, in General unless a " +
                            "thread was chosen for it. Nothing is sent until you send it.",
                        assistantName,
                    ),
                    color = theme.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Rows appear in the order the model's list holds them. Each row's click hands
                    // its own trip to onOpen.
                    for (trip in s.trips) {
                        TripRow(trip = trip, onClick = { onOpen(trip) })
                    }
                }
            }
        }
    }
}

/**
 * The whole surface is a button at least theme.hitMin tall, so the entire row is the tap target.
 */
@Composable
private fun TripRow(trip: Trip, onClick: () -> Unit) {
    val theme = LocalTheme.current
    val status = TripDates.statusLabel(trip)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = theme.hitMin.dp)
            .background(
                theme.raised,
                androidx.compose.foundation.shape.RoundedCornerShape(theme.radius.inner.dp),
            )
            .border(
                width = 1.dp,
                color = theme.line,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(theme.radius.inner.dp),
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(
                horizontal = theme.space.s3.dp,
                vertical = theme.space.s2.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all spare width, which pins the chip and chevron to the
        // end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(theme.space.s1.dp),
        ) {
            Text(trip.title, color = theme.text, style = typeStyle(TypeStep.TITLE))
            // listOfNotNull drops missing labels. With a range of "A" and no days label the line
            // reads just "A", with both it reads "A · B", and with neither it is empty.
            val dates = listOfNotNull(
                TripDates.range(trip.startsOn, trip.endsOn),
                TripDates.daysLabel(trip),
            ).joinToString(" · ")
            Text(dates, color = theme.text3, style = typeStyle(TypeStep.CAPTION))
        }
        // Only the exact label "Under way" gets the BUSY tone. Every other status label is shown
        // as WAITING.
        StateChip(status, if (status == "Under way") ChipTone.BUSY else ChipTone.WAITING)
        ChevronIcon()
    }
}
