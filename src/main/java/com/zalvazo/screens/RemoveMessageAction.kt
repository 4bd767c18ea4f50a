/*
 * Suspend callback bound to one chat message that asks the model to remove it.
 */
package com.zalvazo.screens

import com.zalvazo.net.ChatMessage

internal class RemoveMessageAction(
    private val model: ConversationViewModel,
    private val message: ChatMessage,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.remove(message)
    }
}
