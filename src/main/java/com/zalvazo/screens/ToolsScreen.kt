/*
 * Shows the assistant's tools for one household as a list of tool-group folders, and swaps to a
 * single group's sheet when a folder is tapped. ToolsScreen builds a ToolsViewModel, starts its
 * load, and reads its state flow to pick between a spinner, a read-only note, an error, or the
 * folder rows. The open group is held only as a key and is looked up again in the current state on
 * every recomposition. Inside a group, each tool switch launches model.setEnabled, and the model's
 * phase flow shows saving and error feedback.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.ChipTone
import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.StateChip
import com.zalvazo.components.SwitchRow
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdToolGroup
import com.zalvazo.net.ToolsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/**
 * Tools: what the assistant can do in this household, and who may ask for
 * each of it.
 *
 * A two-level drill: one folder per tool group, and one sheet per group.
 */
@Composable
internal fun ToolsScreen(
    household: Household,
    api: ToolsApi,
    assistantName: String?,
) {
    // The model is keyed on household and api only, so a change to those two builds a new model,
    // while a change to assistantName alone keeps the existing one.
    val model = remember(household, api) { ToolsViewModel(household, api, assistantName) }
    val state by model.state.collectAsState()
    // Holds the key of the open group, with null meaning the folder list. Because it is keyed on
    // model, a new model starts back at the list.
    val open = remember(model) { mutableStateOf<String?>(null) }

    // Runs load once for each model instance and runs it again whenever a new model replaces the
    // old one.
    LaunchedEffect(model) { model.load() }

    // The key is resolved against the current state each time. If the state is not Populated, or
    // no folder has that key, drilled is null and the list shows while open keeps its key. If a
    // later Populated state contains that key again, the group reopens.
    val drilled = open.value?.let { key ->
        (state as? ToolsState.Populated)?.folders?.firstOrNull { it.key == key }
    }
    if (drilled != null) {
        // A back press closes the open group rather than leaving the screen.
        BackHandler { open.value = null }
        ToolGroupScreen(model, drilled, assistantName)
        // Returning here keeps the folder list out of composition while a group sheet is showing.
        return
    }

    ScreenView {
        val t = LocalTheme.current
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
            Text("Tools", style = typeStyle(TypeStep.DISPLAY), color = t.text)
            Text(
                AssistantCopy.render(
                    "What {assistant} can do in this household, and who is allowed to ask.",
                    assistantName,
                ),
                style = typeStyle(TypeStep.BODY_SM),
                color = t.text2,
            )
        }

        // Each of the four state cases renders its own content below the shared header.
        when (val s = state) {
            ToolsState.Loading -> CircularProgressIndicator(color = t.accent)
            ToolsState.ReadOnly ->
                NotePanel(
                    "Tools",
                    AssistantCopy.render(
                        "Only someone in a group that manages groups can see and change {assistant}'s tools.",
                        assistantName,
                    ),
                )
            is ToolsState.Error -> EmptyState("That did not load.", s.message)
            is ToolsState.Populated ->
                Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
                    for (group in s.folders) {
                        // Tapping only stores the key, and the next recomposition finds the
                        // matching folder through drilled.
                        FolderRow(group) { open.value = group.key }
                    }
                }
        }
    }
}

/**
 * Draws one tappable folder row. The minimum height comes from the theme's hitMin, and the
 * weighted text column takes the spare width so the chip and chevron stay at the right-hand end.
 */
@Composable
private fun FolderRow(group: HouseholdToolGroup, onOpen: () -> Unit) {
    val t = LocalTheme.current
    val shape = RoundedCornerShape(t.radius.inner.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .background(t.raised, shape)
            .border(1.dp, t.line, shape)
            .clickable(role = Role.Button, onClick = { onOpen() })
            .padding(horizontal = t.space.s3.dp, vertical = t.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(t.space.s3.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(t.space.s1.dp),
        ) {
            Text(group.label, style = typeStyle(TypeStep.BODY), color = t.text)
            Text(
                ToolsViewModel.summary(group),
                style = typeStyle(TypeStep.CAPTION),
                color = t.text3,
            )
        }
        // The model picks the badge for each group. A Blocked badge shows its count, so a count of
        // 3 reads "3 blocked".
        when (val badge = ToolsViewModel.chip(group)) {
            ToolsChip.NotConnected -> StateChip("Not connected yet", ChipTone.WAITING)
            is ToolsChip.Blocked ->
                StateChip("${badge.count} blocked", ChipTone.WAITING)
            ToolsChip.Active -> StateChip("Active", ChipTone.BUSY)
        }
        ChevronIcon(t.text3)
    }
}

/**
 * Shows one group's tools, sectioned by capability, with a switch for each tool. It reads the
 * model's phase flow to know whether a save is in progress or has failed.
 */
@Composable
private fun ToolGroupScreen(
    model: ToolsViewModel,
    group: HouseholdToolGroup,
    assistantName: String?,
) {
    val phase by model.phase.collectAsState()
    val scope = rememberCoroutineScope()
    // Saving in progress is passed to every switch as its busy argument.
    val busy = phase is ToolGroupPhase.Saving

    ScreenView {
        val t = LocalTheme.current
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
            Text(group.label, style = typeStyle(TypeStep.DISPLAY), color = t.text)
            Text(
                AssistantCopy.render(
                    "These are the tools {assistant} can call in this group, each under what a person needs in order to ask for it.",
                    assistantName,
                ),
                style = typeStyle(TypeStep.BODY_SM),
                color = t.text3,
            )
            Text(
                AssistantCopy.render(
                    "Turning one off removes it from what {assistant} is offered, for everyone. He does not decline it — he is never handed it.",
                    assistantName,
                ),
                style = typeStyle(TypeStep.BODY_SM),
                color = t.text3,
            )
        }

        (phase as? ToolGroupPhase.Error)?.let { NotePanel("Tools", it.message) }

        // Each section pairs a capability with the groups that hold it and the tools that sit
        // under it.
        for (section in ToolsViewModel.sections(group)) {
            Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
                SectionLabel(ToolsViewModel.heading(section.capability))

                // Holders are joined with a middle dot, so ["Parents", "Admins"] gives "Parents ·
                // Admins". With no holders, the fallback sentence takes their place.
                val who = section.holders.joinToString(" · ")
                    .ifEmpty { "No group holds this, so nobody can call these yet" }
                Text(
                    "$who · ${ToolsViewModel.toolCount(section.tools.size)}",
                    style = typeStyle(TypeStep.CAPTION),
                    color = t.text3,
                )

                for (tool in section.tools) {
                    // The click asks for the opposite of tool.enabled as captured in this
                    // composition. The switch shows the new value only after the state emits a
                    // group with the updated tool.
                    SwitchRow(
                        tool.name,
                        ToolsViewModel.help(tool, assistantName),
                        tool.enabled,
                        busy,
                        true,
                    ) { scope.launch { model.setEnabled(tool, !tool.enabled) } }
                }
            }
        }

        // The model may return a note for this group, and when it returns null nothing is drawn
        // here.
        ToolsViewModel.deadNote(group)?.let {
            Text(it, style = typeStyle(TypeStep.CAPTION), color = t.text3)
        }

        // The collision rule: holding any one capability is enough, and being
        // in another group only ever adds.
        Text(
            "Holding any one of the capabilities above is enough for the tools under it. Being in a second group only ever adds.",
            style = typeStyle(TypeStep.CAPTION),
            color = t.text3,
        )
    }
}
