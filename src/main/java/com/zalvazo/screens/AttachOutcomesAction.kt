/*
 * Suspend callback handing a fixed list of attachment outcomes to the model at once.
 */
package com.zalvazo.screens

internal class AttachOutcomesAction(
    private val model: ConversationViewModel,
    private val outcomes: List<AttachmentIntake.Outcome>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.attachAll(outcomes)
    }
}
