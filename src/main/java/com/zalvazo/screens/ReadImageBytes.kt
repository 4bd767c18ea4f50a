package com.zalvazo.screens

import android.content.Context
import android.net.Uri

// Yields null when the content can't be opened or read.
internal fun readImageBytes(context: Context, uri: Uri): ByteArray? = try {
    // A null stream also yields null; use closes it on failure.
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
} catch (e: Exception) {
    null
}
