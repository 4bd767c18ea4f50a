package com.zalvazo.screens

/**
 * Retry a single failed attachment by its id.
 */
suspend fun retryPendingAttachment(model: ConversationViewModel, id: String) {
    // The id is passed through as given and is not checked against pending attachments here.
    model.retryAttachment(id)
}
