package com.zalvazo.photos

import com.zalvazo.vision.VisionDraft
import java.util.concurrent.CancellationException

/**
 * Reads a video by reading each of its extracted frames through a fall-through vision cascade,
 * then [VideoFrames.combine]ing the per-frame drafts. Each step in the cascade is `suspend`, so a
 * caller passes in the device and server reader functions.
 */
internal object VideoReading {

    /**
     * Read [frames] on-device first, then on the server if the device path faults or combines to
     * nothing, or null if neither succeeds. Any fault on a path collapses that path to null; only
     * [CancellationException] propagates.
     */
    suspend fun read(
        frames: List<ByteArray>,
        onDevice: (suspend (ByteArray) -> VisionDraft)?,
        onServer: (suspend (ByteArray) -> VisionDraft)?,
    ): Result? {
        // With no frames, neither reader is called and the result is null.
        if (frames.isEmpty()) return null
        if (onDevice != null) {
            val drafts = all(frames, onDevice)
            if (drafts != null) {
                // A null combine counts as an empty read, so control falls through to the server
                // path.
                VideoFrames.combine(drafts)?.let { return Result(it, Source.DEVICE) }
            }
            // A fault or an empty combined read on the device path → on to the server, whole-video.
        }
        if (onServer == null) return null
        val drafts = all(frames, onServer) ?: return null
        return VideoFrames.combine(drafts)?.let { Result(it, Source.SERVER) }
    }

    /** Each frame through [read]; null if any faulted. */
    private suspend fun all(
        frames: List<ByteArray>,
        read: suspend (ByteArray) -> VisionDraft,
    ): List<VisionDraft>? = try {
        // Frames are read one after another; a single fault discards every draft, so a partial set
        // is never combined.
        frames.map { read(it) }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller stops the work instead of being treated as a
        // fault and falling back to the server.
        throw e
    } catch (e: Exception) {
        null
    }

    data class Result(val draft: VisionDraft, val source: Source)

    enum class Source { DEVICE, SERVER }
}
