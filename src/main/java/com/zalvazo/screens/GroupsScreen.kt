/*
 * Shows each group in a household with its members, and lets the viewer take a person out of a
 * group after askFirst, from rememberTypedDelete, runs the removal action. GroupsScreen makes a
 * GroupsViewModel and collects three flows from it: the screen state, the viewer's person id and
 * the viewer's safe-mode flag. Those values pass down through Groups, GroupList and GroupCard to
 * MemberInGroup. For each member, GroupsViewModel.refusalForRemoving decides whether removal is
 * refused, and the row then shows the reason instead of the control. A tap on Remove travels back
 * up as onRemove and launches model.remove in the screen's coroutine scope.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.GroupMember
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdGroup
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

// Groups, shown to a household-config holder.
//
// A group is the unit that grants a capability: who may ask for what comes
// from the groups the person is in. Moving a person between groups changes
// what they may ask for.
//
// This screen changes who is in which group; it has no control to create or
// delete a group.
@Composable
fun GroupsScreen(household: Household, api: HouseholdsApi, store: ActiveHouseholdStore) {
    val askFirst = rememberTypedDelete()
    // The remember is keyed on all three inputs, so a change to any of them makes a fresh view
    // model whose state starts over; the LaunchedEffect below then loads it.
    val model = remember(household, api, store) { GroupsViewModel(household, api, store) }
    val state by model.state.collectAsState()
    val mePersonId by model.mePersonId.collectAsState()
    val meSafeMode by model.meSafeMode.collectAsState()
    // This scope belongs to the composition, so a removal launched from it is cancelled if the
    // screen leaves composition before it finishes.
    val scope = rememberCoroutineScope()

    // Keyed on the view model, this loads whenever a new view model is made.
    LaunchedEffect(model) { model.load() }

    ScreenView {
        val t = LocalTheme.current
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
            Text("Groups", color = t.text, style = typeStyle(TypeStep.DISPLAY))
            Text(
                "What somebody may ask for comes from the groups they are in. " +
                    "Moving a person between groups is how that changes.",
                color = t.text2,
                style = typeStyle(TypeStep.BODY_SM),
            )
        }

        // The lambda only hands askFirst the label and an action; model.remove runs only if
        // askFirst invokes that action, so a tap alone changes nothing.
        Groups(state, mePersonId, meSafeMode) { personId, group ->
            askFirst("Remove") { scope.launch { model.remove(personId, group) } }
        }
    }
}

@Composable
private fun Groups(
    state: GroupsState,
    mePersonId: String?,
    meSafeMode: Boolean,
    onRemove: (personId: String, group: HouseholdGroup) -> Unit,
) {
    val t = LocalTheme.current
    // Each state gets one view. ReadOnly and Populated both list the groups with saving false.
    // Saving keeps the same list on screen but passes saving true, so Remove is dimmed and not
    // clickable while a removal is in flight.
    when (state) {
        GroupsState.Loading -> CircularProgressIndicator(color = t.accent)
        is GroupsState.Error -> EmptyState("That did not load.", state.message)
        is GroupsState.ReadOnly -> Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
            NotePanel(
                "You cannot change groups here",
                "Changing who is in a group is held by the groups that manage this " +
                    "household. Somebody in one of those can make the change.",
            )
            // With readOnly true, no member row shows a Remove control or a refusal; this path
            // only lists the groups.
            GroupList(state.groups, readOnly = true, saving = false, mePersonId, meSafeMode, onRemove)
        }

        is GroupsState.Populated -> GroupList(state.groups, false, false, mePersonId, meSafeMode, onRemove)
        is GroupsState.Saving -> GroupList(state.groups, false, true, mePersonId, meSafeMode, onRemove)
    }
}

@Composable
private fun GroupList(
    groups: List<HouseholdGroup>,
    readOnly: Boolean,
    saving: Boolean,
    mePersonId: String?,
    meSafeMode: Boolean,
    onRemove: (personId: String, group: HouseholdGroup) -> Unit,
) {
    val t = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
        for (group in groups) {
            // Every card receives the full group list, not just its own group, because the refusal
            // check for a member looks across all groups.
            GroupCard(group, groups, readOnly, saving, mePersonId, meSafeMode, onRemove)
        }
    }
}

@Composable
private fun GroupCard(
    group: HouseholdGroup,
    allGroups: List<HouseholdGroup>,
    readOnly: Boolean,
    saving: Boolean,
    mePersonId: String?,
    meSafeMode: Boolean,
    onRemove: (personId: String, group: HouseholdGroup) -> Unit,
) {
    val t = LocalTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
            .padding(t.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s2.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(group.label, color = t.text, style = typeStyle(TypeStep.TITLE), modifier = Modifier.weight(1f))
            // isSeeded only adds this caption; it plays no part in whether members may be removed
            // here.
            if (group.isSeeded) {
                Text("Came with the household", color = t.text3, style = typeStyle(TypeStep.CAPTION))
            }
        }
        // The caption text comes from GroupsViewModel.holds applied to this group's capabilities.
        Text(GroupsViewModel.holds(group.capabilities), color = t.text2, style = typeStyle(TypeStep.CAPTION))

        if (group.members.isEmpty()) {
            Text("Nobody is in this group.", color = t.text3, style = typeStyle(TypeStep.CAPTION))
        } else {
            for (member in group.members) {
                // The refusal is worked out again for every member on each recomposition, from the
                // current groups and the viewer's id and safe mode; null means removal is allowed.
                val refusal = GroupsViewModel.refusalForRemoving(
                    member.personId,
                    group,
                    allGroups,
                    mePersonId,
                    meSafeMode,
                )
                // The trailing lambda captures this member's personId and this group, so the
                // callback knows which pair to remove.
                MemberInGroup(
                    member = member,
                    refusal = refusal,
                    readOnly = readOnly,
                    saving = saving,
                ) { onRemove(member.personId, group) }
            }
        }
    }
}

@Composable
private fun MemberInGroup(
    member: GroupMember,
    refusal: String?,
    readOnly: Boolean,
    saving: Boolean,
    onRemove: () -> Unit,
) {
    val t = LocalTheme.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the member has no name, the row uses a generic label rather than leaving the text
        // empty.
        Text(member.name ?: "Someone in this household", color = t.text, style = typeStyle(TypeStep.BODY), modifier = Modifier.weight(1f))
        // The branch order matters: readOnly is checked first and hides both the refusal and
        // Remove, and a refusal wins over Remove. On the Remove text, sizeIn keeps the tap target
        // at least hitMin in each direction. clickable is turned off while saving, with alpha 0.4
        // as the visible sign, and the padding comes after clickable so it falls inside the
        // tappable area.
        when {
            readOnly -> Unit
            refusal != null -> Text(
                refusal,
                color = t.text3,
                style = typeStyle(TypeStep.CAPTION),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
            )
            else -> Text(
                "Remove",
                color = t.danger,
                style = typeStyle(TypeStep.CAPTION).copy(fontWeight = FontWeight.SemiBold),
                textAlign = TextAlign.End,
                modifier = Modifier
                    .sizeIn(minWidth = t.hitMin.dp, minHeight = t.hitMin.dp)
                    .clickable(enabled = !saving, onClick = onRemove)
                    .alpha(if (saving) 0.4f else 1f)
                    .padding(vertical = t.space.s2.dp),
            )
        }
    }
}
