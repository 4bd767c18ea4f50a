/*
 * Suspend callback that loads a captured receipt photo and passes it to the model's scan.
 */
package com.zalvazo.screens

import android.content.Context
import android.net.Uri

internal class ReceiptPhotoAction(
    private val context: Context,
    private val uri: Uri,
    private val model: ConversationViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // When taken returns null, nothing is scanned.
        val bytes = ReceiptPicture.taken(context, uri) ?: return
        model.scan(bytes, "receipt.jpg", "image/jpeg")
    }
}
