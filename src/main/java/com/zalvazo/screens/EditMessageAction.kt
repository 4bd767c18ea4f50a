/*
 * Suspend callback that submits the edited text for one message, exposing progress, the returned
 * error and the open editor through Compose state.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState

import com.zalvazo.net.ChatMessage

internal class EditMessageAction(
    private val model: ConversationViewModel,
    private val original: ChatMessage,
    private val saving: MutableState<Boolean>,
    private val editBody: MutableState<String>,
    private val editError: MutableState<String?>,
    private val editing: MutableState<ChatMessage?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        saving.value = true
        try {
            // The editor only closes when the edit came back without an error.
            editError.value = model.edit(original, editBody.value)
            if (editError.value == null) editing.value = null
        } finally {
            // This runs in finally, so the saving flag clears even when edit throws or the
            // coroutine is cancelled.
            saving.value = false
        }
    }
}
