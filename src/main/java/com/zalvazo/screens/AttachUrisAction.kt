/*
 * Suspend callback that reads the captured URIs with AttachmentIntake and passes the results to
 * the model.
 */
package com.zalvazo.screens

import android.content.Context
import android.net.Uri

internal class AttachUrisAction(
    private val model: ConversationViewModel,
    private val context: Context,
    private val uris: List<Uri>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.attachAll(AttachmentIntake.read(context, uris))
    }
}
