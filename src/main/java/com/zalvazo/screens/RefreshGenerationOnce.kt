/*
 * Calls refreshGeneration once on the given view model, suspending until it returns.
 */
package com.zalvazo.screens

suspend fun refreshGenerationOnce(model: ConversationViewModel) {
    model.refreshGeneration()
}
