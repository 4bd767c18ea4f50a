/*
 * Reads picked image bytes on the IO dispatcher and attaches them to the feedback; unreadable
 * images are skipped.
 */
package com.zalvazo.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun attachPickedImage(context: Context, uri: Uri, feedback: FeedbackViewModel) {
    val bytes = withContext(Dispatchers.IO) { readImageBytes(context, uri) }
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    if (bytes != null) {
        // For example image/png gives screenshot.png, and an unknown type gives screenshot.jpeg.
        val filename = "screenshot." + mime.substringAfter('/')
        feedback.attach(bytes, filename, mime)
    }
}
