/*
 * Suspend callback bound to one subthread card that asks the model to open it.
 */
package com.zalvazo.screens

import com.zalvazo.net.SubthreadCard

internal class OpenSubthreadAction(
    private val model: ConversationViewModel,
    private val card: SubthreadCard,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.openSubthread(card)
    }
}
