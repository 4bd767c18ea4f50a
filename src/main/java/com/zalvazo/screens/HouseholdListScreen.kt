/*
 * Shows the user's households above a fixed set of household actions. HouseholdListScreen builds a
 * HouseholdListViewModel from the api and store, starts its load and collects its state. That
 * state alone picks the middle section: a spinner, an empty message, one row per household, or an
 * error. Row taps go to onSelect with that household, and action buttons go to onAction with their
 * action.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.components.EmptyState
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

// The Households screen: every household the user belongs to, followed by
// the household actions.
@Composable
fun HouseholdListScreen(
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    onSelect: (Household) -> Unit,
    onAction: (HouseholdAction) -> Unit,
) {
    // Keyed on api and store, so a new view model, and through the effect below a new load,
    // appears only when one of them changes.
    val vm = remember(api, store) { HouseholdListViewModel(api, store) }
    // collectAsState recomposes this screen on each new state the view model emits.
    val state by vm.state.collectAsState()

    // Keyed on the view model, so the load runs once for each view model, not on each
    // recomposition.
    LaunchedEffect(vm) { vm.load() }

    // Header, content and actions stay in this order, and the actions show in every state,
    // including loading and error.
    ScreenView {
        HouseholdListHeader()
        HouseholdListContent(state, onSelect)
        HouseholdActions(onAction)
    }
}

@Composable
private fun HouseholdListHeader() {
    val t = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp), horizontalAlignment = Alignment.Start) {
        Text("Your households", color = t.text, style = typeStyle(TypeStep.DISPLAY))
        Text(
            "You can belong to more than one. Everything else in the app follows whichever is active.",
            color = t.text2,
            style = typeStyle(TypeStep.BODY),
        )
    }
}

@Composable
private fun HouseholdListContent(state: HouseholdListState, onSelect: (Household) -> Unit) {
    val t = LocalTheme.current
    // Loading and Empty are matched as single values, while Populated and Error are matched by
    // type because they carry households and a message.
    when (state) {
        HouseholdListState.Loading -> CircularProgressIndicator(color = t.accent)
        HouseholdListState.Empty ->
            EmptyState("No households yet", "Create one, or join with a code from whoever invited you.")
        is HouseholdListState.Populated ->
            Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp), horizontalAlignment = Alignment.Start) {
                // Rows follow list order, and each click lambda captures its own household, so a
                // tap reports the row that was tapped.
                state.households.forEach { household ->
                    HouseholdRow(household, onClick = { onSelect(household) })
                }
            }
        is HouseholdListState.Error -> EmptyState("That did not load.", state.message)
    }
}

@Composable
private fun HouseholdRow(household: Household, onClick: () -> Unit) {
    val t = LocalTheme.current
    val shape = RoundedCornerShape(t.radius.inner.dp)
    // Background and border come before padding, so they cover the padded area, and clickable
    // before padding makes the whole row tappable; sizeIn keeps it at least t.hitMin in each
    // direction.
    val modifier = Modifier
        .fillMaxWidth()
        .sizeIn(minWidth = t.hitMin.dp, minHeight = t.hitMin.dp)
        .background(t.raised, shape)
        .border(1.dp, t.line, shape)
        .clickable(enabled = !household.isClosed, onClick = onClick)
        .padding(horizontal = t.space.s3.dp, vertical = t.space.s2.dp)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(t.space.s1.dp)) {
        Text(household.name, color = t.text, style = typeStyle(TypeStep.TITLE))
        // A closed household is visible but not selectable, and says so.
        val sub = if (household.isClosed) "Closed" else HouseholdsApi.roleLabel(household.role)
        Text(sub, color = if (household.isClosed) t.danger else t.text3, style = typeStyle(TypeStep.CAPTION))
    }
}

@Composable
fun HouseholdActions(onSelect: (HouseholdAction) -> Unit) {
    val t = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp), horizontalAlignment = Alignment.Start) {
        // One button for each HouseholdAction constant, in declaration order, so adding a constant
        // adds a button here.
        HouseholdAction.entries.forEach { action ->
            PrimaryButton(action.title, onClick = { onSelect(action) })
        }
    }
}
