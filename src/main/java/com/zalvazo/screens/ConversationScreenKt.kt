/*
 * Renders a horizontally scrolling input bar for a conversation and wraps view-model actions as
 * coroutine launches. Each handler starts one coroutine in the scope its caller passes, so the
 * caller returns at once. The launched call's result or failure is not observed here, and its
 * lifetime follows that scope.
 */
package com.zalvazo.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrollable bar with the dictation status, one retry entry per failed send, and the vision composer.
@Composable
private fun ConversationInputBar(
    model: ConversationViewModel,
    dictationState: DictationState,
    failedSends: State<List<ConversationViewModel.FailedSend>>,
    sending: State<Boolean>,
) {
    // The scroll position comes from rememberScrollState, so it survives recomposition but resets
    // if the bar leaves composition.
    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
        Column {
            DictationStatus(dictationState)
        }
        // Reading failedSends.value and sending.value subscribes this composable to both States,
        // so the entries and the buttons' enabled state recompose when either changes.
        for (send in failedSends.value) {
            Text(send.body, maxLines = 2)
            // Retrying is disabled while another send is in progress.
            TextButton(onClick = { model.retrySend(send) }, enabled = !sending.value) {
                Text("Retry")
            }
        }
        VisionComposer(model)
    }
}

private fun onImagesPicked(scope: CoroutineScope, model: ConversationViewModel, context: Context, uris: List<Uri>) {
    // Two quick picks start two independent coroutines, and nothing here orders or deduplicates
    // them.
    scope.launch {
        model.attachImages(context, uris)
    }
}

private fun onPhotoCaptured(scope: CoroutineScope, context: Context, model: ConversationViewModel, uri: Uri) {
    scope.launch {
        model.attachPhoto(context, uri)
    }
}

private fun onOutcomesReviewed(
    scope: CoroutineScope,
    model: ConversationViewModel,
    outcomes: List<ConversationViewModel.Outcome>,
) {
    scope.launch {
        model.applyOutcomes(outcomes)
    }
}

private fun onExportRequested(scope: CoroutineScope, model: ConversationViewModel, context: Context) {
    // The coroutine captures the context and holds it until export returns.
    scope.launch {
        model.export(context)
    }
}

private fun onRemoveMessage(scope: CoroutineScope, model: ConversationViewModel, id: String) {
    scope.launch {
        model.deleteMessage(id)
    }
}
