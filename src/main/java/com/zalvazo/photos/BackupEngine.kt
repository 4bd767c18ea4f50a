package com.zalvazo.photos

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ApiError
import com.zalvazo.net.AssetSubmission
import com.zalvazo.net.ObservedPart
import com.zalvazo.net.PhotosApi
import com.zalvazo.net.PrecheckResult
import com.zalvazo.net.UploadPart
import com.zalvazo.net.browseCopySlot
import com.zalvazo.net.finalizeBrowseCopy
import com.zalvazo.net.upload
import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drives one item through the throughline:
 *   fingerprint → precheck → (send parts/object | represign) → finalize.
 *
 * A failed upload is reported as [BackupOutcome.Failed] rather than thrown.
 */
public class BackupEngine(
    private val api: PhotosApi,
    // Without a library, backUp fails and no browse copies are read.
    private val library: DeviceLibrary? = null,
    private val deviceId: String? = null,
) : PictureUploading, AttachmentUploading {

    /** Backs up one item; the exported file is deleted afterwards. */
    public suspend fun backUp(asset: DeviceAsset, householdId: String): BackupReport {
        val exported = try {
            val held = library ?: throw ApiError(-1, "Something went wrong. Try again.")
            held.exportFile(asset.id)
        } catch (error: Throwable) {
            // Nothing was hashed yet, so the report has no content hash.
            return BackupReport(contentHash = null, outcome = BackupOutcome.Failed(error.detail()))
        }
        try {
            // The file is hashed on the IO dispatcher, not read whole.
            val (hash, size) = withContext(Dispatchers.IO) { FileDigest.sha256Hex(exported) }
            val browse = library?.browseCopy(asset.id)
            val submission = AssetSubmission(
                contentHash = hash,
                byteSize = size,
                mimeType = asset.mimeType,
                kind = asset.kind,
                // Epoch milliseconds rendered as an ISO-8601 instant.
                capturedAt = asset.capturedAt?.let { DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(it)) },
                width = asset.width,
                height = asset.height,
                durationMs = asset.durationMs,
                deviceId = this.deviceId,
                localIdentifier = asset.id,
                browseByteSize = browse?.data?.size?.toLong(),
                browseWidth = browse?.width,
                browseHeight = browse?.height,
            )
            return commit(
                UploadSource.OnDisk(exported, size), hash, submission, householdId,
                copy = browse?.data, copyIsOptional = true,
            ).let {
                // The browse copy is sent on its own only when the precheck named the held asset.
                // Its result does not change the outcome.
                val stored = it.outcome as? BackupOutcome.AlreadyHeld
                val assetId = stored?.assetId
                if (stored != null && assetId != null && browse != null) {
                    sendLateBrowseCopy(browse, assetId, householdId)
                }
                // The browse copy is returned with the report.
                it.copy(browse = browse?.data)
            }
        } finally {
            // The export is removed on success, failure and cancellation alike.
            exported.delete()
        }
    }

    /**
     * Uploads a browse copy on its own for an asset that is already backed up.
     *
     * Reports whether the copy landed; any failure other than cancellation reports false.
     */
    public suspend fun sendLateBrowseCopy(browse: BrowseCopy, assetId: String, householdId: String): Boolean {
        return try {
            val size = browse.data.size.toLong()
            val dims = browse.width to browse.height
            // A slot that is already ready counts as landed, and nothing is uploaded.
            val slot = api.browseCopySlot(householdId, assetId, size, dims.first, dims.second)
            if (slot.isReady) true
            else {
                val url = slot.url ?: throw ApiError(-1, "Something went wrong. Try again.")
                api.upload(browse.data, url)
                api.finalizeBrowseCopy(householdId, assetId, size, dims.first, dims.second)
                true
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops instead of reading it
            // as a failed copy.
            throw error
        } catch (error: Exception) {
            false
        }
    }

    /**
     * Reads the browse copy for [localIdentifier] and sends it; returns its bytes only when it landed.
     */
    public suspend fun sendLateBrowseCopy(localIdentifier: String, assetId: String, householdId: String): ByteArray? {
        val browse = library?.browseCopy(localIdentifier) ?: return null
        return if (sendLateBrowseCopy(browse, assetId, householdId)) browse.data else null
    }

    override suspend fun upload(bytes: ByteArray, filename: String, mimeType: String, householdId: String): BackupReport {
        val hash = sha256Hex(bytes)
        val submission = AssetSubmission(
            contentHash = hash,
            byteSize = bytes.size.toLong(),
            mimeType = mimeType,
            kind = "document",
            deviceId = deviceId,
            // Names are cut to 512 characters; an empty one is left out.
            localIdentifier = filename.take(512).ifEmpty { null },
            originalFilename = filename.take(512).ifEmpty { null },
        )
        // Documents send no browse copy.
        return commit(UploadSource.Bytes(bytes), hash, submission, householdId)
    }

    override suspend fun upload(picture: PreparedPicture, householdId: String): BackupReport {
        val hash = sha256Hex(picture.original)
        val submission = AssetSubmission(
            contentHash = hash,
            byteSize = picture.original.size.toLong(),
            mimeType = picture.mimeType,
            kind = "avatar",
            deviceId = deviceId,
            browseByteSize = picture.square.size.toLong(),
            browseWidth = picture.side,
            browseHeight = picture.side,
        )
        // The square image is a required copy, so a precheck without a browse URL fails the item.
        return commit(UploadSource.Bytes(picture.original), hash, submission, householdId, picture.square)
    }

    private suspend fun commit(
        source: UploadSource,
        hash: String,
        submission: AssetSubmission,
        householdId: String,
        copy: ByteArray? = null,
        copyIsOptional: Boolean = false,
    ): BackupReport {
        try {
            // When no content type was given, the MIME type is declared as the content type.
            val declared = submission.copy(contentType = submission.contentType ?: submission.mimeType)
            val decision = api.precheck(householdId, declared)
            if (decision.isAlreadyBackedUp) {
                return BackupReport(hash, BackupOutcome.AlreadyHeld(decision.assetId))
            }
            if (decision.isDeclined) {
                return BackupReport(hash, BackupOutcome.Declined(decision.reason))
            }
            val sessionId = decision.sessionId
            // A precheck that neither holds, declines nor opens a session is treated as a failure.
            if (!decision.isUploadRequired || sessionId == null) {
                return BackupReport(hash, BackupOutcome.Failed("Something went wrong. Try again."))
            }

            val parts = send(source, decision, sessionId, householdId)
            if (copy != null) {
                val url = decision.browseUrl
                if (url != null) {
                    // An optional copy that fails to upload does not stop the finalize below.
                    if (copyIsOptional) {
                        // Cancellation still propagates here. Any other error is dropped so the
                        // item can be finalized without its copy.
                        try { api.upload(copy, url) } catch (error: CancellationException) { throw error }
                        catch (error: Exception) {
                        }
                    } else api.upload(copy, url)
                } else if (!copyIsOptional) throw ApiError(-1, "Something went wrong. Try again.")
            }
            val stored = api.finalize(householdId, sessionId, parts)
            // The report carries the hash returned by finalize, not the one computed locally.
            return BackupReport(stored.contentHash, BackupOutcome.Stored(stored.assetId))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            return BackupReport(hash, BackupOutcome.Failed(error.detail()))
        }
    }

    private suspend fun send(
        source: UploadSource,
        decision: PrecheckResult,
        sessionId: String,
        householdId: String,
    ): List<ObservedPart> {
        if (!decision.multipart) {
            val url = decision.url ?: throw ApiError(-1, "Something went wrong. Try again.")
            val contentType = decision.contentType ?: "application/octet-stream"
            when (source) {
                is UploadSource.Bytes -> api.upload(source.bytes, url, contentType)
                // Streamed from the file.
                is UploadSource.OnDisk -> api.upload(source.file, url, contentType)
            }
            // A single-object upload has no parts, so finalize receives an empty list.
            return emptyList()
        }

        val confirmed = ArrayList<ObservedPart>()
        // Replaced below when a refused part is re-signed.
        var parts: List<UploadPart> = decision.parts
        var i = 0
        while (i < parts.size) {
            val part = parts[i]
            val from = part.offset
            // The last part is clamped to the source size. For example, with a size of 10, an
            // offset of 8 and a length of 5, the end is 10 and the slice holds 2 bytes.
            val untilExclusive = min(part.offset + part.length, source.size)
            // A part that starts past the end fails the item instead of slicing out of range.
            if (from > untilExclusive) throw ApiError(-1, "Something went wrong. Try again.")
            val slice = when (source) {
                is UploadSource.Bytes -> source.bytes.copyOfRange(from.toInt(), untilExclusive.toInt())
                // Read one part at a time from the file.
                is UploadSource.OnDisk -> withContext(Dispatchers.IO) {
                    FileDigest.slice(source.file, from, (untilExclusive - from).toInt())
                }
            }
            try {
                val etag = api.upload(slice, part.url)
                confirmed += ObservedPart(part.number, etag)
                // The index advances only after a part's etag is recorded, so confirmed stays in
                // part order.
                i++
            } catch (error: ApiError) {
                // Only an expired signing window is retried; any other refusal is rethrown.
                if (!windowClosed(error)) throw error
                val reSigned = api.represign(householdId, sessionId, part.number)
                // When re-signing returns no parts, the original refusal is rethrown rather than
                // looping on the stale URL.
                if (reSigned.parts.isEmpty()) throw error
                // The refused part and every part after it are replaced by the re-signed list,
                // while parts already confirmed keep their entries. Because i is left unchanged,
                // the same index is tried again with the new URL.
                parts = parts.take(i) + reSigned.parts
            }
        }
        return confirmed
    }

    private fun windowClosed(error: ApiError): Boolean =
        // 403 and 400 are taken as an expired signed URL.
        error.status == 403 || error.status == 400

    /**
     * A 503 is reported with the storage message, other API errors with their own detail, and
     * anything else as the assistant being unreachable.
     */
    private fun Throwable.detail(): String =
        if (this is ApiError && status == 503) {
            AssistantCopy.render("Storage is not accepting uploads right now. Nothing has been lost; {assistant} will try again.", null)
        } else {
            (this as? ApiError)?.detail ?: AssistantCopy.render("Cannot reach {assistant}. Check your connection.", null)
        }

    public companion object {
        public fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
