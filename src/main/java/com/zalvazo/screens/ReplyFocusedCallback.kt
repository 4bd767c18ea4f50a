/*
 * Delegates the no-argument invoke to replyFocused on the view model bound at construction.
 */
package com.zalvazo.screens

internal class ReplyFocusedCallback(
    receiver: ConversationViewModel
) : Function0<Unit> by receiver::replyFocused {
}
