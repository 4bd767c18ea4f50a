/*
 * Shows the invite-code join form and backs it with a JoinHouseholdViewModel that is kept across
 * recompositions. The view model's state, code and joined flows are collected as Compose state.
 * Typing goes to onCodeChange, and the button runs submit in the composition's coroutine scope.
 * Once joined is non-null, an effect hands its householdId to onJoined.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.TextField
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Form screen: join an existing household by pasting an invite code.
 */
@Composable
fun JoinHouseholdScreen(
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    onJoined: (householdId: String) -> Unit,
) {
    // Keyed on api and store, so a new view model, with empty typed code and fresh state, is built
    // only when either argument changes.
    val viewModel = remember(api, store) { JoinHouseholdViewModel(api, store) }
    val state by viewModel.state.collectAsState()
    val code by viewModel.code.collectAsState()
    val joined by viewModel.joined.collectAsState()
    val scope = rememberCoroutineScope()

    // Re-runs only when joined changes; the null check skips the initial null, so onJoined fires
    // once per new join result.
    LaunchedEffect(joined) {
        joined?.let { onJoined(it.householdId) }
    }

    ScreenView {
        val t = LocalTheme.current
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
            Text(
                text = "Join with an invite code",
                style = typeStyle(TypeStep.DISPLAY),
                color = t.text,
            )
            Text(
                text = "Whoever invited you can find the code in Household settings.",
                style = typeStyle(TypeStep.BODY),
                color = t.text2,
            )
        }
        // Only the Error state carries messages; Idle and Submitting use the empty default list.
        ErrorSummary(messages = state.messages)
        TextField(
            label = "Invite code",
            value = code,
            onValueChange = viewModel::onCodeChange,
            placeholder = "Paste the code from whoever invited you",
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrect = false,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Done,
            ),
        )
        // The coroutine belongs to rememberCoroutineScope, so a pending submit is cancelled if the
        // screen leaves composition.
        PrimaryButton(
            label = "Join household",
            loading = state is JoinHouseholdState.Submitting,
            onClick = { scope.launch { viewModel.submit() } },
        )
    }
}
