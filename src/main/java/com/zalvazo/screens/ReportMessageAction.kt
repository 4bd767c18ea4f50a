/*
 * Suspend callback that reports one chat message to the model, with the reason fixed at
 * construction.
 */
package com.zalvazo.screens

import com.zalvazo.net.ChatMessage

internal class ReportMessageAction(
    private val model: ConversationViewModel,
    private val message: ChatMessage,
    private val reason: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.report(message, reason)
    }
}
