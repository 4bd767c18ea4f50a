/*
 * Shows the people outside this household and the remembered things that are not about a person,
 * driven by an OthersRememberedViewModel that holds the loading, error, empty and saving states.
 * The model is loaded when it is first created, and its state and mayRemember flows decide what is
 * drawn. Choosing a person replaces the whole list with PersonMemoryScreen until back is pressed,
 * which clears the choice and reloads the list. Forget buttons start a removal on the screen's
 * coroutine scope and stay disabled while the state is Saving.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdPerson
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PersonFactsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * "Others X knows about": drill into another person's own memory via
 * [PersonMemoryScreen], or see the remembered things that are not about
 * a person at all.
 */
@Composable
fun OthersRememberedScreen(
    household: Household,
    api: HouseholdsApi,
    assistantName: String?,
) {
    val colors = LocalTheme.current
    // The model is keyed on household.id and api, so a new household or client gets a fresh model.
    // assistantName is read only when the model is created, so a change to it alone does not
    // rebuild the model.
    val model = remember(household.id, api) {
        OthersRememberedViewModel(PersonFactsApi(api.client), api, household.id, assistantName)
    }
    val state by model.state.collectAsState()
    val mayRemember by model.mayRemember.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on the model, so replacing the model also closes any open person.
    var selectedPerson by remember(model) { mutableStateOf<HouseholdPerson?>(null) }

    // Runs again only when the model instance changes, not on every recomposition.
    LaunchedEffect(model) { model.load() }

    val person = selectedPerson
    if (person != null) {
        // Going back closes the person and reloads the list.
        BackHandler {
            selectedPerson = null
            scope.launch { model.load() }
        }
        PersonMemoryScreen(
            household,
            person.id,
            person.name ?: "Someone in this household",
            "Not in this home",
            null,
            api,
            assistantName,
        )
        // Returning here keeps the list from being composed while a person is open.
        return
    }

    ScreenView {
        Text(
            AssistantCopy.render("Others {assistant} knows about", assistantName),
            color = colors.text,
            style = typeStyle(TypeStep.DISPLAY),
        )
        Text(
            "People who aren't in this home, and things.",
            color = colors.text3,
            style = typeStyle(TypeStep.BODY_SM),
        )

        when (val current = state) {
            is OthersState.Loading -> CircularProgressIndicator(color = colors.accent)
            is OthersState.Error -> {
                // An error with no earlier content fills the screen. An error with content shows
                // the message inline, and the list below still renders from that content.
                if (current.content == null) {
                    EmptyState("That did not load.", current.message)
                } else {
                    Text(
                        current.message,
                        color = colors.danger,
                        style = typeStyle(TypeStep.BODY_SM),
                    )
                }
            }
            is OthersState.Empty -> Text(
                AssistantCopy.render(
                    "{assistant} hasn't been told about anyone or anything else yet.",
                    assistantName,
                ),
                color = colors.text3,
                style = typeStyle(TypeStep.BODY_SM),
            )
            else -> Unit
        }

        // Content is read from whatever the state is, not only a loaded state, so the Saving and
        // Error states keep showing the last data.
        state.content?.let { content ->
            val busy = state is OthersState.Saving
            if (content.people.isNotEmpty()) {
                SectionLabel("People")
                content.people.forEach { p ->
                    DisclosureRow(
                        label = p.name ?: "Someone in this household",
                        subtitle = "Not in this home",
                        onClick = { selectedPerson = p },
                    )
                }
            }
            SectionLabel("Things")
            val things = content.things
            // A null list means the server does not provide things. An empty list shows only the
            // label with nothing under it.
            if (things == null) {
                Text(
                    "This server doesn't list remembered things yet.",
                    color = colors.text3,
                    style = typeStyle(TypeStep.BODY_SM),
                )
            } else {
                things.forEach { fact ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A subject of "Car" and a body of "needs oil" render as "Car: needs oil".
                        // With a null subject, only the body is shown.
                        Text(
                            "${fact.subject?.let { "$it: " }.orEmpty()}${fact.body}",
                            modifier = Modifier.weight(1f),
                            color = colors.text,
                            style = typeStyle(TypeStep.BODY),
                        )
                        if (mayRemember) {
                            // Disabled while busy, so a second removal cannot start before the
                            // current save finishes.
                            TextButton(
                                onClick = { scope.launch { model.remove(fact) } },
                                enabled = !busy,
                            ) { Text("Forget") }
                        }
                    }
                }
            }
        }
    }
}
