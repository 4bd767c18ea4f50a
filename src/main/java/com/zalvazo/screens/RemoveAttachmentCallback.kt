/*
 * Delegates invoke(String) to removeAttachment on the view model bound at construction.
 */
package com.zalvazo.screens

internal class RemoveAttachmentCallback(
    receiver: ConversationViewModel
) : Function1<String, Unit> by receiver::removeAttachment {
}
