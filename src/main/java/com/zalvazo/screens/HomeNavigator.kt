/*
 * Draws a rounded control that shows which households are in view and, when tapped, a modal bottom
 * sheet where that selection is changed and a home can be created or joined. navigatorLabel and
 * navigatorMasterCheck turn a HouseholdScope and the list of non-closed households into the
 * control's text and the tri-state "All homes" check. HomeNavigator and NavigatorSheet each
 * collect scope.selected and directory.households as Compose state, so both recompose when either
 * flow emits. The caller owns the sheet's visibility through sheetOpen and onOpenChange. Inside
 * the sheet, a local action value swaps the list for a create or join screen, and the adopt
 * callback puts the resulting home id into the store and scope, then closes the sheet.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.CheckIcon
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.UnreadPill
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/** What the navigator says is in view: one home's name, `All homes`, or `{count} homes`. */
fun navigatorLabel(scope: HouseholdScope, open: List<Household>): String {
    // Cases are checked in order, so one selected home shows its own name even when it is the only
    // open home, and only a larger selection can read "All homes".
    val inView = scope.homesInView(open)
    if (inView.isEmpty()) return "Select a home"
    if (inView.size == 1) return inView.first().name
    if (scope.isEverything(open)) return "All homes"
    // The count is filled into a template, so three of five open homes in view gives "3 homes".
    return "{count} homes".replace("{count}", inView.size.toString())
}

/** State of the "All homes" checkbox: off, on, or mixed for a partial selection. */
fun navigatorMasterCheck(scope: HouseholdScope, open: List<Household>): CheckState =
    if (scope.count(open) == 0) CheckState.OFF
    else if (scope.isEverything(open)) CheckState.ON
    else CheckState.MIXED

/**
 * The navigator control. It always says which homes are in view, and tapping
 * it opens the bottom sheet where the scope is changed and homes are created
 * or joined.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeNavigator(
    scope: HouseholdScope,
    directory: HouseholdDirectory,
    sheetOpen: Boolean,
    onOpenChange: (Boolean) -> Unit,
    store: ActiveHouseholdStore,
    unreadByHousehold: Map<String, Int> = emptyMap(),
) {
    val t = LocalTheme.current
    val selection by scope.selected.collectAsState()
    val households by directory.households.collectAsState()
    // Closed households are dropped before anything is counted or listed, and the filter reruns
    // only when the household list itself changes.
    val open = remember(households) { households.filter { !it.isClosed } }

    // The label and bars are built from scope, not from selection directly, so selection is in the
    // remember keys only to force a recompute when the scope's flow emits.
    val inView = remember(selection, open) { scope.homesInView(open) }
    val label = remember(selection, open) { navigatorLabel(scope, open) }

    Row(
        Modifier
            .sizeIn(minHeight = t.hitMin.dp)
            .background(t.raised, CircleShape)
            .border(1.dp, t.line, CircleShape)
            .clickable(role = Role.Button) { onOpenChange(true) }
            .semantics {
                // Screen readers announce the purpose as the description and the current label as
                // the state, so the visible text and the spoken state stay in step.
                contentDescription = "Change which homes are in view"
                stateDescription = label
            }
            .padding(horizontal = t.space.s3.dp, vertical = t.space.s2.dp),
        horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One bar per home in view, up to four.
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The bar count is capped by take(4), so six homes in view still draw four bars, and
            // an empty selection draws none.
            repeat(inView.take(4).size) {
                Box(
                    Modifier
                        .width(5.dp)
                        .height(15.dp)
                        .background(t.accent, RoundedCornerShape(2.dp))
                )
            }
        }
        Text(
            text = label,
            style = typeStyle(TypeStep.LABEL),
            color = t.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        ChevronIcon()
    }

    if (sheetOpen) {
        // Passing false for skipPartiallyExpanded lets the sheet rest half-open before it expands
        // fully.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
        ModalBottomSheet(
            onDismissRequest = { onOpenChange(false) },
            sheetState = sheetState,
            containerColor = t.ground,
        ) {
            // NavigatorSheet sits inside the sheetOpen branch, so its remembered state, including
            // any open action, is discarded each time the sheet closes.
            NavigatorSheet(
                scope = scope,
                directory = directory,
                store = store,
                unreadByHousehold = unreadByHousehold,
                onDismiss = { onOpenChange(false) },
            )
        }
    }
}

/**
 * The sheet's body: which homes are in view, plus create and join. While an
 * action is open, its screen takes the place of the list.
 */
@Composable
private fun NavigatorSheet(
    scope: HouseholdScope,
    directory: HouseholdDirectory,
    store: ActiveHouseholdStore,
    unreadByHousehold: Map<String, Int>,
    onDismiss: () -> Unit,
) {
    val t = LocalTheme.current
    val selection by scope.selected.collectAsState()
    val households by directory.households.collectAsState()
    val open = remember(households) { households.filter { !it.isClosed } }

    val coroutineScope = rememberCoroutineScope()

    // A null action means the home list is shown, and CREATE or JOIN means that action's screen
    // replaces the list.
    var action by remember<MutableState<HouseholdAction?>> { mutableStateOf(null) }

    // Back steps out of the action screen before it pops the sheet.
    BackHandler(enabled = action != null) { action = null }

    // A created or joined home becomes the only one in view.
    val adopt: (String) -> Unit = remember(store, scope, onDismiss, coroutineScope, directory) {
        { householdId ->
            store.remember(householdId)
            // The new id becomes the only home in view, the action is cleared, and the sheet is
            // closed before the directory refresh is launched. The refresh runs without being
            // awaited, so closing does not wait on the network.
            scope.only(householdId)
            action = null
            onDismiss()
            coroutineScope.launch { directory.refresh() }
        }
    }

    when (action) {
        null -> Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(t.space.s4.dp),
            verticalArrangement = Arrangement.spacedBy(t.space.s2.dp),
        ) {
            SectionLabel("Which homes are in view")
            // This uses the same keys as the control's label so the master check and the label are
            // recomputed together.
            val masterState = remember(selection, open) { navigatorMasterCheck(scope, open) }
            ScopeRow(
                title = "All homes",
                subtitle = "Everything you belong to, in one view",
                state = masterState,
                onClick = { scope.toggleAll(open) },
            )
            // There is one row per open household, in the order the directory supplies them.
            for (household in open) {
                val name = household.name
                val role = "You are {role}".replace(
                    "{role}",
                    HouseholdsApi.roleLabel(household.role),
                )
                // A null selection counts as every home being in view, so each row shows as
                // checked.
                val state =
                    if (selection?.contains(household.id) ?: true) CheckState.ON
                    else CheckState.OFF
                // A home missing from the unread map yields null, and ScopeRow then shows no pill.
                val unread = unreadByHousehold[household.id]
                ScopeRow(
                    title = name,
                    subtitle = role,
                    state = state,
                    unread = unread,
                    onClick = { scope.toggle(household.id, open) },
                )
            }

            // The directory decides from the open homes whether the create and join entries are
            // shown at all.
            if (HouseholdDirectory.offersCreateAndJoin(open)) {
                DisclosureRow("Create a home", "You become its owner") {
                    action = HouseholdAction.CREATE
                }
                DisclosureRow(
                    "Join a home",
                    "With an invite from someone inside it",
                ) {
                    action = HouseholdAction.JOIN
                }
            }
            // Done only closes the sheet, because every toggle above has already changed the scope
            // as it was tapped.
            PrimaryButton(
                "Done",
                onClick = onDismiss,
            )
        }
        // Both action screens receive adopt as their completion, so a finished create or join goes
        // through the same store, scope and dismiss steps.
        HouseholdAction.CREATE ->
            CreateHouseholdScreen(directory.api, store, adopt)
        HouseholdAction.JOIN -> JoinHouseholdScreen(directory.api, store, adopt)
    }
}

/**
 * Draws one selectable row with a custom checkbox square, a title and subtitle, and an optional
 * unread pill. The whole row is the click target and carries the checkbox role and toggle state.
 */
@Composable
fun ScopeRow(
    title: String,
    subtitle: String,
    state: CheckState,
    unread: Int? = null,
    onClick: () -> Unit,
) {
    val t = LocalTheme.current
    Row(
        Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .background(
                if (state == CheckState.OFF) t.raised else t.ground,
                RoundedCornerShape(t.radius.inner.dp),
            )
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
            .clickable(role = Role.Checkbox, onClick = onClick)
            .semantics {
                // MIXED is reported as Indeterminate, so assistive services hear a partial
                // selection rather than on or off.
                toggleableState =
                    when (state) {
                        CheckState.ON -> ToggleableState.On
                        CheckState.OFF -> ToggleableState.Off
                        CheckState.MIXED -> ToggleableState.Indeterminate
                    }
            }
            .padding(t.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(t.space.s3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The drawn checkbox square.
        Box(
            Modifier
                .size(22.dp)
                .background(
                    if (state == CheckState.OFF) t.ground else t.accentSolid,
                    RoundedCornerShape(7.dp),
                )
                .border(
                    2.dp,
                    if (state == CheckState.OFF) t.line else t.accentSolid,
                    RoundedCornerShape(7.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Inside the square, ON draws a check, MIXED draws a short horizontal bar, and OFF
            // leaves the square empty.
            when (state) {
                CheckState.ON -> CheckIcon(tint = t.onAccent)
                CheckState.OFF -> Unit
                CheckState.MIXED ->
                    Box(Modifier.width(10.dp).height(2.dp).background(t.onAccent))
            }
        }
        // The weight lets the text take the leftover width, which pushes any unread pill to the
        // row's end edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(t.space.s1.dp)) {
            Text(title, style = typeStyle(TypeStep.BODY), color = t.text)
            Text(subtitle, style = typeStyle(TypeStep.CAPTION), color = t.text3)
        }
        // The pill appears only for a positive count, so null or zero hides it. For example, 2
        // unread in a home titled Garden gives the spoken label "2 unread in Garden".
        if (unread != null && unread > 0)
            UnreadPill(
                unread,
                "{count} unread in {home}".replace("{count}", unread.toString()).replace(
                    "{home}",
                    title,
                ),
            )
    }
}
