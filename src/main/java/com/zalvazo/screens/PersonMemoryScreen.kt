/*
 * Renders one household person's remembered facts and their managed location-sharing switch, using
 * two view models whose state flows are collected into Compose state. The member-based overload
 * resolves a person id and display fields, then delegates to the main overload. The main overload
 * builds a PersonMemoryViewModel and a ManagedShareViewModel and triggers a load on each once per
 * instance. It then draws an identity header, the sharing section, the fact list with add and
 * remove controls, and a closing caption. Edits start coroutines in the composition scope that
 * call the view model's suspend methods, and the screen redraws from the new state those methods
 * publish.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalvazo.components.Disc
import com.zalvazo.components.DiscSize
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.SwitchRow
import com.zalvazo.components.TextField
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.Avatar
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.LocationSharingApi
import com.zalvazo.net.Member
import com.zalvazo.net.PersonFactsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/**
 * Entry point for a Member: when member.personId is null it returns before emitting any UI, so the
 * caller's slot stays blank rather than showing an error.
 */
@Composable
fun PersonMemoryScreen(
    household: Household,
    member: Member,
    api: HouseholdsApi,
    conversationId: String?,
) {
    // A selector without a backing person contributes nothing — there is no memory to read.
    val personId = member.personId ?: return

    // Delegation passes the role through HouseholdsApi.roleLabel and the name through
    // memberDisplayName, so the main overload only ever receives display-ready strings.
    PersonMemoryScreen(
        household = household,
        personId = personId,
        name = memberDisplayName(member),
        roleLine = HouseholdsApi.roleLabel(member.role),
        avatar = member.avatar,
        api = api,
        conversationId = conversationId,
        safeMode = member.safeMode,
    )
}

/**
 * Main overload for callers that already know the person's id and display fields; safeMode
 * defaults to null and is handed as-is to the sharing view model.
 */
@Composable
fun PersonMemoryScreen(
    household: Household,
    personId: String,
    name: String,
    roleLine: String,
    avatar: Avatar?,
    api: HouseholdsApi,
    conversationId: String?,
    safeMode: Boolean? = null,
) {
    val c = LocalTheme.current

    // The view model is keyed on household id, person id and api only, so a change to
    // conversationId alone keeps the existing instance and its assistant value.
    val viewModel =
        remember(household.id, personId, api) {
            PersonMemoryViewModel(
                api = PersonFactsApi(api.client),
                households = api,
                householdId = household.id,
                personId = personId,
                assistant = conversationId,
            )
        }
    val state by viewModel.state.collectAsState()
    val mayRemember by viewModel.mayRemember.collectAsState()

    val scope = rememberCoroutineScope()

    // Keying addOpen and draft on the view model resets the add form to closed and empty whenever
    // a different person or household produces a new view model.
    var addOpen by remember(viewModel) { mutableStateOf(false) }
    var draft by remember(viewModel) { mutableStateOf("") }

    // load runs once per view model instance, not on every recomposition, because the effect
    // restarts only when its key changes.
    LaunchedEffect(viewModel) { viewModel.load() }

    // Unlike the memory view model, this one is also keyed on safeMode, so a change in safeMode
    // rebuilds the sharing view model and reloads it through the effect below.
    val sharing =
        remember(household.id, personId, api, safeMode) {
            ManagedShareViewModel(
                LocationSharingApi(api.client),
                api,
                household.id,
                personId,
                safeMode,
            )
        }
    val shareState by sharing.state.collectAsState()
    val shareNote by sharing.note.collectAsState()
    val shareBusy by sharing.busy.collectAsState()

    LaunchedEffect(sharing) { sharing.load() }

    // Fills the assistant's and the person's names into a copy template.
    fun say(template: String): String =
        AssistantCopy.render(template, conversationId).replace("{name}", name)

    ScreenView {
        // Identity, spelled out: this is the person's memory, not "your" memory.
        Row(
            horizontalArrangement = Arrangement.spacedBy(c.space.s3.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            Disc(
                name = name,
                size = DiscSize.LARGE,
                avatar = avatar,
            )
            Column(verticalArrangement = Arrangement.spacedBy(c.space.s1.dp)) {
                Text(
                    text = name,
                    color = c.text,
                    style = typeStyle(TypeStep.DISPLAY),
                )
                // Role and household names are joined with a middle dot; for example, role "Admin"
                // in household "Lakeside" gives "Admin · Lakeside".
                Text(
                    text = listOf(roleLine, household.name).joinToString(" · "),
                    color = c.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
            }
        }

        // The location sharing section is omitted entirely while the share is hidden.
        if (shareState !is ManagedShareState.Hidden) {
            SectionLabel("Location sharing")
            when (val s = shareState) {
                ManagedShareState.Loading ->
                    CircularProgressIndicator(color = c.accent)

                is ManagedShareState.Error ->
                    Text(
                        text = s.message,
                        color = c.danger,
                        style = typeStyle(TypeStep.BODY_SM),
                    )

                ManagedShareState.On, ManagedShareState.Off -> {
                    // The switch shows on only in the On state; a tap launches toggle in the
                    // composition scope, and the view model then publishes the new state, busy
                    // flag and note.
                    SwitchRow(
                        "Location sharing",
                        ManagedShareViewModel.help(name, household.name),
                        shareState == ManagedShareState.On,
                        shareBusy,
                    ) { scope.launch { sharing.toggle() } }
                    shareNote?.let {
                        Text(
                            text = it,
                            color = c.text3,
                            style = typeStyle(TypeStep.CAPTION),
                        )
                    }
                }

                ManagedShareState.Hidden -> {}
            }
        }

        SectionLabel("Remembered")

        // Saving is derived from the state once per composition and disables Remove, Add and
        // Remember so edits cannot overlap a pending save.
        val saving = state is PersonMemoryState.Saving

        // Only Loading, Empty and Error draw a status line here; Saving and any other state fall
        // through to else and draw nothing in this spot.
        when (val s = state) {
            PersonMemoryState.Loading -> {
                CircularProgressIndicator(color = c.accent)
            }

            PersonMemoryState.Empty ->
                Text(
                    text = say("{assistant} hasn't been told anything about {name} yet."),
                    color = c.text3,
                    style = typeStyle(TypeStep.BODY_SM),
                )

            is PersonMemoryState.Error ->
                Text(
                    text = s.message,
                    color = c.danger,
                    style = typeStyle(TypeStep.BODY_SM),
                )

            else -> {}
        }

        // Facts are listed for every state, so during Saving the current list stays visible below
        // the status line, with its Remove buttons disabled.
        for (fact in state.facts) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Text(
                    text = fact.body,
                    color = c.text,
                    style = typeStyle(TypeStep.BODY),
                    modifier = Modifier.weight(1f),
                )
                // Remove is offered only when the view model reports mayRemember; the whole fact
                // object is passed, so the view model decides how to identify it.
                if (mayRemember) {
                    TextButton(
                        onClick = {
                            scope.launch { viewModel.remove(fact) }
                        },
                        enabled = !saving,
                    ) {
                        Text(
                            text = "Remove",
                            color = LocalTheme.current.text3,
                            style = typeStyle(TypeStep.CAPTION),
                        )
                    }
                }
            }
        }

        // The add controls stay hidden while loading, and also whenever mayRemember is false,
        // which leaves the list read-only.
        if (mayRemember && state !is PersonMemoryState.Loading) {
            if (!addOpen) {
                TextButton(
                    onClick = { addOpen = true },
                    enabled = !saving,
                ) {
                    Text(
                        text = "Add",
                        color = LocalTheme.current.accent,
                        style = typeStyle(TypeStep.CAPTION),
                    )
                }
            } else {
                TextField(
                    label = say("Something {assistant} should know about {name}"),
                    value = draft,
                    onValueChange = { draft = it },
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
                ) {
                    PrimaryButton(
                        label = "Remember",
                        enabled = draft.isNotBlank() && !saving,
                    ) {
                        // The draft is copied before it is cleared, because the launched coroutine
                        // reads the text later and would otherwise see the empty string.
                        val words = draft
                        addOpen = false
                        draft = ""
                        scope.launch { viewModel.remember(words) }
                    }
                    // Cancel is not gated on saving; it only closes the form and discards the
                    // draft, and makes no view model call.
                    TextButton(
                        onClick = {
                            addOpen = false
                            draft = ""
                        },
                    ) {
                        Text(
                            text = "Cancel",
                            color = LocalTheme.current.text3,
                            style = typeStyle(TypeStep.CAPTION),
                        )
                    }
                }
            }
        }

        // This erasure notice is shown in every state, after the fact list, with both placeholders
        // filled through say.
        Text(
            text =
                say(
                    "If {name} asks to be forgotten, everything here is erased: the words and who they were about. Things {name} told {assistant} about other people stay, without saying who told them.",
                ),
            color = c.text3,
            style = typeStyle(TypeStep.CAPTION),
        )
    }
}
