/*
 * No-argument callback bound to one view model, forwarding each call to raiseAssistant.
 */
package com.zalvazo.screens

internal class RaiseAssistantRef(private val receiver: ConversationViewModel) : () -> Unit {
    override fun invoke() = receiver.raiseAssistant()
}
