package com.zalvazo.screens

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

/**
 * A Compose `TextFieldState` bound to the durable [draft]: a draft change
 * landing here is pushed INTO the field, and a user edit that differs from
 * the latest draft flows OUT via [onChange], so the loop settles instead of
 * echoing.
 */
@Composable
fun rememberDraftField(
    draft: String,
    onChange: (String) -> Unit,
): TextFieldState {
    val state = rememberTextFieldState(draft)
    // The collector below outlives recompositions, so it reads the latest
    // draft and callback through updated state rather than stale captures.
    val latestDraft by rememberUpdatedState(draft)
    val latestChange by rememberUpdatedState(onChange)
    LaunchedEffect(draft) {
        // Skipping an equal draft keeps the cursor where the user left it when the draft is only
        // the echo of their own edit.
        if (state.text.toString() != draft) state.setTextAndPlaceCursorAtEnd(draft)
    }
    LaunchedEffect(state) {
        // Collection starts with the current text, which matches the draft at first and so is not
        // reported back.
        snapshotFlow { state.text.toString() }.collect { if (it != latestDraft) latestChange(it) }
    }
    return state
}
