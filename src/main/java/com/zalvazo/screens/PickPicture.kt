package com.zalvazo.screens

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Brief: Reads the bytes of the picked content URI on a background thread and forwards
// them to the view model.
// Details: Reads the whole stream on Dispatchers.IO; a missing stream or a read failure
//   yields null, and only non-null bytes are passed to model.setPictureBytes.
internal suspend fun pickPicture(
    model: PersonDetailsViewModel,
    context: Context,
    uri: Uri,
) {
    // Stream reads block, so they run on Dispatchers.IO instead of the caller's dispatcher.
    val bytes: ByteArray? = withContext(Dispatchers.IO) {
        try {
            // A null stream gives null bytes, and use closes the stream even if readBytes throws.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (_: Exception) {
            null
        }
    }
    if (bytes != null) {
        model.setPictureBytes(bytes)
    }
}
