package com.zalvazo.screens

import android.content.ContentResolver
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.content.MediaType
import androidx.compose.foundation.content.TransferableContent
import androidx.compose.foundation.content.consume
import androidx.compose.foundation.content.hasMediaType

/**
 * Image content handed over by the keyboard (for example a GIF), read
 * straight from the clip's URIs through a [ContentResolver].
 */
@OptIn(ExperimentalFoundationApi::class)
object KeyboardContent {
    /**
     * Take the clip if it carries images, else leave it untouched.
     *
     * Every item with a URI is read and delivered as one list, in clip order.
     * Only the items that had a URI are consumed; the rest is returned.
     */
    fun take(
        content: TransferableContent,
        resolver: ContentResolver,
        deliver: (List<AttachmentIntake.Outcome>) -> Unit,
    ): TransferableContent? {
        // Non-image content is returned as is, so other receivers can still handle it.
        if (!content.hasMediaType(MediaType.Image)) return content

        val clip = content.clipEntry.clipData
        // Items without a URI, such as plain text, are skipped.
        val uris = (0 until clip.itemCount)
            .mapNotNull { clip.getItemAt(it).uri }
        // Nothing is delivered for an image clip with no URIs.
        if (uris.isEmpty()) return content

        // One attachment per item, delivered together in the clip's order.
        deliver(uris.map { AttachmentIntake.fromUri(resolver, it, "image/gif") })
        // Only the URI items are marked consumed; the remainder is passed on.
        return content.consume { it.uri != null }
    }
}
