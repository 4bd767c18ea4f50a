package com.zalvazo.photos

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import com.zalvazo.vision.VisionDraft
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

/**
 * Samples the head, middle and tail of a video into JPEGs of at most 1024px, and
 * combines the per-frame vision drafts into one draft.
 */
object VideoFrames {

    const val COUNT = 3
    const val MAX_SIDE = 1024

    /** The sample instants, in microseconds: the middle of [count] equal slices, so
     *  head (0.17), middle (0.5), tail (0.83) of the duration for three frames. A clip
     *  with no duration metadata still yields frame 0. */
    fun times(durationMs: Long?, count: Int = COUNT): List<Long> {
        if (durationMs == null || durationMs <= 0L || count <= 0) return listOf(0L)
        // E.g. 9000 ms, three frames: 1,500,000, 4,500,000 and 7,500,000 µs, the unit
        // MediaMetadataRetriever expects.
        return (0 until count).map { i -> ((i + 0.5) * durationMs * 1000 / count).toLong() }
    }

    /**
     * Decodes the frames. API 27+ asks the media server for a scaled frame directly
     * (`getScaledFrameAtTime`, OPTION_CLOSEST_SYNC); below that the full-resolution
     * frame is pulled and downscaled here instead.
     */
    suspend fun sample(path: String, count: Int = COUNT): List<ByteArray> =
        withContext(Dispatchers.IO) {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(path)
                // Duration metadata is milliseconds as text; missing or unparseable falls back to
                // a single frame at 0.
                val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
                // Frames that fail to decode are skipped; the call throws only when none survive.
                times(duration, count).mapNotNull { at ->
                    frameAt(mmr, at)?.let { bitmap ->
                        try {
                            ByteArrayOutputStream().use { out ->
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                                out.toByteArray()
                            }
                        } finally {
                            // Recycled once compressed, whether or not compression succeeds.
                            bitmap.recycle()
                        }
                    }
                }.ifEmpty { throw IllegalArgumentException("no frames") }
            } finally {
                // Released on every path, including the no-frames throw.
                mmr.release()
            }
        }

    /** One ≤[MAX_SIDE]px frame, technique per API level (see [sample]). */
    internal fun frameAt(mmr: MediaMetadataRetriever, at: Long): android.graphics.Bitmap? =
        if (Build.VERSION.SDK_INT >= 27) {
            mmr.getScaledFrameAtTime(
                at,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                MAX_SIDE,
                MAX_SIDE,
            )
        } else {
            mmr.getFrameAtTime(at, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { full ->
                val scale = MAX_SIDE.toFloat() / maxOf(full.width, full.height)
                // Scale of 1 or more means the frame already fits and is returned as is. The
                // identity check keeps the source from being recycled if it comes back as the
                // result.
                if (scale >= 1f) full else Bitmap.createScaledBitmap(
                    full,
                    (full.width * scale).toInt().coerceAtLeast(1),
                    (full.height * scale).toInt().coerceAtLeast(1),
                    true,
                ).also { if (it !== full) full.recycle() }
            }
        }

    /** Convenience for byte-holding callers: spill to a temp file, sample that, then
     *  delete the file. */
    suspend fun sample(bytes: ByteArray, cacheDir: File, count: Int = COUNT): List<ByteArray> {
        val temp = withContext(Dispatchers.IO) {
            // Written to a file because the retriever here reads a path.
            File.createTempFile("frames-", ".mp4", cacheDir).also { it.writeBytes(bytes) }
        }
        return try {
            sample(temp.absolutePath, count)
        } finally {
            withContext(Dispatchers.IO) { temp.delete() }
        }
    }

    /** Frame analyses → one video draft: non-empty lines de-duplicated in head→tail
     *  order, capped at 12,000 characters; the kind and text sources both come from
     *  the primary frame's provenance source. Pure. */
    fun combine(drafts: List<com.zalvazo.vision.VisionDraft>): com.zalvazo.vision.VisionDraft? {
        // No drafts, no combined draft.
        val primary = drafts.firstOrNull() ?: return null
        // Texts are trimmed, blank ones dropped, exact repeats dropped with the first kept.
        val lines = drafts.map { it.text.trim() }.filter { it.isNotEmpty() }.distinct()
        val source = (primary.provenance?.get("source") as? JsonPrimitive)?.content
            ?: "device_model"
        return com.zalvazo.vision.VisionDraft(
            kind = "photo",
            text = lines.joinToString("\n").take(12_000),
            fieldSources = mapOf("kind" to source, "text" to source),
            provenance = primary.provenance,
        )
    }
}
