/*
 * No-argument callback bound to one view model, forwarding each call to unstageGif.
 */
package com.zalvazo.screens

internal class UnstageGifRef(private val receiver: ConversationViewModel) : () -> Unit {
    override fun invoke() = receiver.unstageGif()
}
