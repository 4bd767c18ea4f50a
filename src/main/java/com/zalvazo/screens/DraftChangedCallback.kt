/*
 * Delegates invoke(String) to draftChanged on the view model bound at construction.
 */
package com.zalvazo.screens

internal class DraftChangedCallback(
    receiver: ConversationViewModel
) : Function1<String, Unit> by receiver::draftChanged {
}
