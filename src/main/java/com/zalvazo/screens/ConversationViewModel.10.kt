package com.zalvazo.screens

import com.zalvazo.net.Attachment
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.HouseholdsApi
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class ConversationViewModel(
    private val api: HouseholdsApi,
    private val chat: ChatApi,
    private val _thread: MutableStateFlow<ChatThreadSummary>,
) {

    /**
     * Fetch the bytes behind one URL, up to a byte limit. Settable so the picture path can be
     * replaced.
     */
    var fetchPicture: suspend (url: String, limit: Int) -> ByteArray = { url, limit ->
        api.fetchHttpsBytes(url, limit)
    }

    /**
     * Picture bytes sent from this device, keyed by asset id.
     */
    private val localPictures = LinkedHashMap<String, ByteArray>()

    /**
     * Fetch one attachment, by whichever means the bubble needs.
     *
     * [full] asks for the original; otherwise the server's thumbnail is tried first, with the
     * original as a fallback. A local copy of a picture sent from this device is used where held.
     *
     * Throws for pictures that cannot be loaded.
     */
    suspend fun pictureBytes(
        message: ChatMessage,
        attachment: Attachment,
        full: Boolean,
    ): ByteArray {
        val bytes = localPictures[attachment.assetId]
        // A thumbnail request is answered from the local copy with no network call.
        if (!full && bytes != null) return bytes
        // Our own pending send has only the local copy; there is no network path to fall back on.
        if (message.id.startsWith("pending-")) {
            return bytes ?: throw IOException("not sent yet")
        }
        if (full && bytes != null) {
            // The full image is best, but a fetch failure falls back to the bytes already held.
            // Cancellation still has to propagate.
            return try {
                remotePictureBytes(message, attachment, wantOriginal = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                bytes
            }
        }
        // This point is reached only when no local copy is held.
        return remotePictureBytes(message, attachment, full)
    }

    private suspend fun remotePictureBytes(
        message: ChatMessage,
        attachment: Attachment,
        wantOriginal: Boolean,
    ): ByteArray {
        // The thread id is read once, so every mint in this call uses the same thread.
        val threadId = _thread.value.id

        if (!wantOriginal) {
            val thumb = try {
                // Thumbnails are capped at 4 MiB (4 × 1,048,576 bytes).
                twice(4_194_304) {
                    chat.artefactUrl(household.id, threadId, message.id, attachment.id,
                        "thumb.webp").url
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (thumb != null) return thumb
            // No thumbnail and the original is too big for a bubble.
            if (attachment.byteSize.toLong() > 12_582_912L) {
                throw IOException("too large for a bubble")
            }
        }
        // This check applies on both paths, so nothing above 40 MiB is fetched.
        if (attachment.byteSize.toLong() > 41_943_040L) {
            throw IOException("too large to open")
        }
        // The original gets the wider cap.
        val limit = if (wantOriginal) 41_943_040 else 12_582_912
        // The cap is 40 MiB for the original, or 12 MiB when it stands in for a missing thumbnail.
        return twice(limit) {
            val minted = chat.attachmentUrl(household.id, threadId, message.id, attachment.id)
            // A mismatched id throws from inside the mint step, so it is not retried.
            require(minted.attachmentId == attachment.id)
            minted.url
        }
    }

    /**
     * Mint a URL and fetch its bytes, again once if the fetch fails. A failure to mint the URL
     * is not retried.
     */
    private suspend fun twice(limit: Int, mint: suspend () -> String): ByteArray {
        // This starting value is never thrown: every pass of the loop returns, rethrows or
        // overwrites it, so the error thrown is the second fetch failure.
        var error: Exception = IOException()
        repeat(2) {
            // A fresh URL is minted for each attempt. A mint failure sits outside the catch, so it
            // propagates at once.
            val url = mint()
            try {
                return fetchPicture(url, limit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e
            }
        }
        throw error
    }

}
