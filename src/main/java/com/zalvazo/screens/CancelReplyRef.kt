/*
 * No-argument callback bound to one view model, forwarding each call to its cancelReply.
 */
package com.zalvazo.screens

internal class CancelReplyRef(private val receiver: ConversationViewModel) : () -> Unit {
    override fun invoke() = receiver.cancelReply()
}
