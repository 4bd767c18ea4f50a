package com.zalvazo.screens

import android.graphics.Bitmap
import com.zalvazo.photos.VideoFrames
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renderings for the screen and for the assistant, derived from a served
 * [PickedFile]. Derivation runs off the main thread.
 */
object Depict {

    /** Screen thumbnail edge, px. */
    const val THUMBNAIL_EDGE = 240

    /** Null for GIFs and for anything that is neither a video nor an image. */
    suspend fun of(file: PickedFile): Depiction? = withContext(Dispatchers.Default) {
        // Order matters: GIFs must be caught before the generic image branch, or they would be
        // rendered as a still JPEG.
        when {
            // One frame is sampled; if it cannot be re-encoded at thumbnail size, the raw frame is
            // used. Videos send nothing.
            ConversationViewModel.isVideo(file.mimeType) -> Depiction(
                thumbnail = VideoFrames.sample(
                    file.bytes,
                    File(System.getProperty("java.io.tmpdir") ?: "/tmp"),
                    1,
                ).firstOrNull()?.let { jpeg(it, THUMBNAIL_EDGE) ?: it },
                sent = null,
            )
            file.mimeType == "image/gif" -> null
            !file.mimeType.startsWith("image/") -> null
            else -> Depiction(
                thumbnail = jpeg(file.bytes, THUMBNAIL_EDGE),
                // The larger rendering that is actually sent.
                sent = jpeg(file.bytes, 900),
            )
        }
    }

    /**
     * Null when decoding or compression fails; the bitmap is recycled either way.
     */
    fun jpeg(bytes: ByteArray, edge: Int): ByteArray? {
        val bitmap = PictureDecode.bitmap(bytes, edge) ?: return null
        return try {
            ByteArrayOutputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                out.toByteArray()
            }
        } catch (_: Throwable) {
            null
        } finally {
            bitmap.recycle()
        }
    }
}
