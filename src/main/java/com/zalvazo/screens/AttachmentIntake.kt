package com.zalvazo.screens

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reading chosen files off the device, with a size bound checked per file.
 *
 * A picker never throws. A provider that fails answers as a refusal the
 * person can see, rather than crashing the app over one bad file.
 */
object AttachmentIntake {

    /**
     * The largest file this phone will read, as a quarter of the memory the
     * heap is allowed to grow to. The memory figure is a parameter so a
     * caller can supply its own.
     */
    fun heapLimit(
        maxMemory: Long = Runtime.getRuntime().maxMemory(),
    ): Int = (maxMemory / 4).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /**
     * The ceiling that applies to one file.
     *
     * Video is capped at 200 MB, narrowed to what the heap can hold here.
     * Everything else gets the heap share.
     */
    fun limit(mimeType: String, heap: Int = heapLimit()): Int =
        if (ConversationViewModel.isVideo(mimeType)) {
            // 200 MB here is 200 × 1024 × 1024 = 209,715,200 bytes. With a 512 MB heap the share
            // is 128 MB, so the heap share wins.
            minOf(209_715_200, heap)
        } else {
            heap
        }

    /** The reason a file will not be read, as the person sees it. */
    fun tooLarge(mimeType: String, size: Long): String =
        if (ConversationViewModel.isVideo(mimeType) &&
            size > 209_715_200L
        ) {
            "That video is over 200 MB, and was not attached."
        } else {
            "That file is too large to attach from this phone, and was not attached."
        }

    /**
     * Reads a picked file, refusing it when it is too large.
     *
     * A provider's reported length is used when present, but the bound is
     * enforced on the bytes as they arrive too.
     *
     * Reads in bounded chunks and gives up the moment the file passes the limit
     * rather than buffering it whole and judging afterwards, because the thing
     * this exists to prevent is the allocation.
     *
     * Returns null when the file is larger than the limit.
     */
    fun readBounded(input: InputStream, limit: Int, expected: Long?): ByteArray? {
        // A reported length past the limit is refused before any buffer is allocated. Below this,
        // expected is at most limit, so toInt cannot overflow.
        if (expected != null && expected > limit) return null
        val out = ByteArrayOutputStream()
        // A negative reported length is treated as unknown and falls through to the counting loop.
        if (expected != null && expected >= 0) {
            val buffer = ByteArray(expected.toInt())
            var read = 0
            while (read < buffer.size) {
                val count = input.read(buffer, read, buffer.size - read)
                // The stream ended short of the reported length, so only the bytes that actually
                // arrived are returned.
                if (count < 0) return buffer.copyOf(read)
                read += count
            }
            // It arrived bigger than the provider said. Bound it anyway.
            val next = input.read()
            if (next < 0) return buffer
            if (read + 1 > limit) return null
            out.write(buffer, 0, read)
            out.write(next)
        }

        // No length known, or more arrived than reported, so count as the bytes come and stop
        // early.
        // A 64 KiB chunk keeps each read small, so going over the limit is noticed within one
        // chunk.
        val copy = ByteArray(64 * 1024)
        while (true) {
            val count = input.read(copy)
            if (count < 0) return out.toByteArray()
            // The limit is checked before writing, so the buffer never holds more than limit
            // bytes. A file of exactly limit bytes is accepted.
            if (out.size() + count > limit) return null
            out.write(copy, 0, count)
        }
    }

    /** One picked file, either usable or turned away with its reason. */
    sealed interface Outcome {
        data class Ready(val file: PickedFile) : Outcome
        data class Refused(val name: String, val reason: String) : Outcome
    }

    /**
     * Reads one file within the limit for its type. Video is kept exactly as
     * it was chosen; everything else goes through [convert], which by default
     * makes pictures web safe.
     */
    fun one(
        name: String,
        mimeType: String,
        size: Long?,
        open: () -> InputStream?,
        heap: Int = heapLimit(),
        convert: (PickedFile) -> PickedFile = LibraryPicture::webSafe,
    ): Outcome {
        val limit = limit(mimeType, heap)
        // Refusing on the reported size here avoids opening the stream at all.
        if (size != null && size > limit) {
            return Outcome.Refused(name, tooLarge(mimeType, size))
        }
        try {
            val stream = open()
                ?: return Outcome.Refused(
                    name,
                    "This could not be read off the phone, and was not attached.",
                )
            val bytes = stream.use { readBounded(it, limit, size) }
            if (bytes == null) {
                // The bytes passed the limit, so one byte past it stands for the size when the
                // wording is chosen.
                return Outcome.Refused(name, tooLarge(mimeType, limit.toLong() + 1))
            }
            // Zero bytes read counts as unreadable, not as an empty attachment.
            if (bytes.isEmpty()) {
                return Outcome.Refused(
                    name,
                    "This could not be read off the phone, and was not attached.",
                )
            }
            val picked = PickedFile(name, mimeType, bytes)
            return Outcome.Ready(
                if (ConversationViewModel.isVideo(mimeType)) picked else convert(picked),
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, rather than being caught
            // below as a Throwable and reported as a refusal.
            throw cancelled
        } catch (tooMuch: OutOfMemoryError) {
            // The heap could not hold the file even within the bound.
            return Outcome.Refused(
                name,
                "That file is too large to attach from this phone, and was not attached.",
            )
        } catch (trouble: Throwable) {
            // One unreadable file is reported, not allowed to fail the batch.
            return Outcome.Refused(
                name,
                "This could not be read off the phone, and was not attached.",
            )
        }
    }

    /**
     * Reads a set of picked files off the main thread.
     *
     * Every failure becomes a [Outcome.Refused] rather than an exception.
     */
    suspend fun read(context: Context, uris: List<Uri>): List<Outcome> =
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            // Files are read one after another, and the outcomes keep the order of uris.
            uris.map { fromUri(resolver, it) }
        }

    fun fromUri(
        resolver: ContentResolver,
        uri: Uri,
        fallbackType: String? = null,
    ): Outcome {
        // A query that throws falls back to the uri's last path segment, which may be empty.
        val name = runCatching { displayName(resolver, uri) }
            .getOrElse { uri.lastPathSegment.orEmpty() }
        // A caller may name the type for a provider that reports none.
        val type = runCatching { resolver.getType(uri) }.getOrNull()
            ?: fallbackType
            ?: AttachmentTypes.UNKNOWN_TYPE
        // A blank name is shown as "file". The size may be null, and one() then relies on counting
        // bytes alone.
        return one(
            name = name.ifBlank { "file" },
            mimeType = type,
            size = runCatching { size(resolver, uri) }.getOrNull(),
            open = { resolver.openInputStream(uri) },
        )
    }

    /**
     * How big a picked file will be, from what the provider says.
     *
     * Not the size to trust on its own ([readBounded] judges the bytes
     * again), but the only one available before anything is read.
     */
    private fun size(resolver: ContentResolver, uri: Uri): Long? {
        resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    // A negative size column is treated as unknown rather than as a length.
                    return cursor.getLong(0).takeIf { it >= 0 }
                }
            }
        // Without a size column, ask the file descriptor for its length.
        return resolver.openAssetFileDescriptor(uri, "r")?.use { it.length.takeIf { n -> n >= 0 } }
    }

    private fun displayName(resolver: ContentResolver, uri: Uri): String {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    // A blank or null display name falls through to the path segment below.
                    cursor.getString(0)?.takeIf { it.isNotBlank() }?.let { return it }
                }
            }
        // Fall back to the last path segment when the provider has no usable name.
        return uri.lastPathSegment?.substringAfterLast('/').orEmpty()
    }
}
