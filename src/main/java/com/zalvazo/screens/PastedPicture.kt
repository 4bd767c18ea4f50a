package com.zalvazo.screens

import android.content.ClipboardManager
import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a picture from the clipboard and hands it over as a [PickedFile].
 */
object PastedPicture {

    /** The name a pasted picture travels under, before its detected extension. */
    const val BASE_NAME = "pasted-image"

    fun clipboardOn(context: Context): ClipboardManager? =
        context.getSystemService(ClipboardManager::class.java)

    /**
     * Whether the clipboard is offering a picture.
     */
    fun availableOn(context: Context): Boolean {
        val clipboard = clipboardOn(context)
        return clipboard?.primaryClipDescription?.hasMimeType("image/*") ?: false
    }

    /**
     * The first clipboard item whose bytes [named] accepts, read on the IO
     * dispatcher through a bounded intake, or null when there is none.
     */
    suspend fun fromClipboard(context: Context): PickedFile? = withContext(Dispatchers.IO) {
        val clip = try {
            clipboardOn(context)?.primaryClip
        } catch (_: SecurityException) {
            // The system may deny clipboard reads; treat that as nothing to paste.
            null
        } ?: return@withContext null
        for (index in 0 until clip.itemCount) {
            val uri = clip.getItemAt(index).uri ?: continue
            val bytes = try {
                context.contentResolver.openInputStream(uri)
                    ?.use { AttachmentIntake.readBounded(it, AttachmentIntake.heapLimit(), null) }
            } catch (cause: CancellationException) {
                // Rethrown so cancellation ends the paste instead of being swallowed below as an
                // unreadable item.
                throw cause
            } catch (_: Throwable) {
                // Any failure opening or reading one item skips it, so later items still get a
                // chance.
                null
            } ?: continue
            // Bytes that are not a recognised picture fall through to the next item rather than
            // ending the search.
            return@withContext named(bytes) ?: continue
        }
        null
    }

    /**
     * Names the bytes after the picture format detected in them, or null when
     * they are not a recognised picture.
     */
    fun named(bytes: ByteArray): PickedFile? {
        // The format comes from the bytes themselves, not from the clip's declared MIME type.
        val verified = PictureBytes.kindOf(bytes) ?: return null
        return PickedFile(
            filename = "$BASE_NAME.${verified.fileExtension}",
            mimeType = verified.mimeType,
            bytes = bytes,
        )
    }
}
