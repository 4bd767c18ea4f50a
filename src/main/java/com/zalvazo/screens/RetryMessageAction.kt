/*
 * Suspend callback bound to one chat message that asks the model to retry it.
 */
package com.zalvazo.screens

import com.zalvazo.net.ChatMessage

internal class RetryMessageAction(
    private val model: ConversationViewModel,
    private val message: ChatMessage,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.retry(message)
    }
}
