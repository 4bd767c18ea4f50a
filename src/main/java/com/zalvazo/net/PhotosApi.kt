/*
 * Wraps the household photo-library endpoints around ApiClient.fetchBody. Most methods serialize a
 * request body with client.json, call a path under /households/{householdId}, and decode the
 * returned body. When decoding fails, they raise an ApiError that carries the status fetchBody
 * reported. Transfers to and from bare URLs skip ApiClient and use the raw OkHttpClient on
 * Dispatchers.IO. The PhotoReadingServer overrides and the delete and removal calls ignore the
 * response body.
 */
package com.zalvazo.net

import com.zalvazo.photos.PhotoReadingServer
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The shared ApiClient supplies the request plumbing and the Json instance, while http is used
 * only for the URL-based transfers in fetchBytes and upload.
 */
class PhotosApi(
    internal val client: ApiClient,
    internal val http: OkHttpClient = OkHttpClient(),
) : PhotoReadingServer {
    suspend fun precheck(householdId: String, submission: AssetSubmission): PrecheckResult {
        val (body, status) = client.fetchBody(
            "/households/$householdId/assets/precheck",
            Method.POST,
            client.json.encodeToString(submission),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        // Only a SerializationException is translated here, so a body that does not fit
        // PrecheckResult becomes an ApiError with fetchBody's status and a fixed message, and any
        // other exception from fetchBody propagates unchanged.
        return try {
            client.json.decodeFromString<PrecheckResult>(body)
        } catch (_: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Re-signs the upload parts of an open session, starting at [fromPart]. */
    suspend fun represign(
        householdId: String,
        sessionId: String,
        fromPart: Int = 1,
    ): PrecheckResult {
        // The body holds only the starting part number, which defaults to 1, so an omitted
        // argument requests signatures from the first part onward; the reply is decoded as the
        // same PrecheckResult type that precheck returns.
        val (body, status) = client.fetchBody(
            "/households/$householdId/upload-sessions/$sessionId/parts",
            Method.POST,
            client.json.encodeToString(RepresignBody(fromPart)),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<PrecheckResult>(body)
        } catch (_: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Finalizes an upload session with the observed parts. */
    suspend fun finalize(
        householdId: String,
        sessionId: String,
        parts: List<ObservedPart> = emptyList(),
    ): FinalizedAsset {
        // This is the only call here that passes RequestTimeout.INGESTION instead of STANDARD.
        // With the default argument, a FinalizeBody holding an empty parts list is still sent.
        val (body, status) = client.fetchBody(
            "/households/$householdId/upload-sessions/$sessionId/finalize",
            Method.POST,
            client.json.encodeToString(FinalizeBody(parts)),
            true,
            null,
            emptyMap(),
            RequestTimeout.INGESTION,
        )
        return try {
            client.json.decodeFromString<FinalizedAsset>(body)
        } catch (_: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    suspend fun library(
        householdId: String,
        kind: String = "all",
        after: String? = null,
        limit: Int = PAGE_SIZE,
    ): List<LibraryAsset> {
        // The after cursor is added only when non-null, so library("h") sends exactly kind=all and
        // limit=60, and a later page adds after=<cursor> to those two keys.
        val query = buildMap {
            put("kind", kind)
            put("limit", limit.toString())
            after?.let { put("after", it) }
        }
        // No timeout is passed for this GET, so whatever default fetchBody declares applies.
        val (body, status) = client.fetchBody(
            "/households/$householdId/assets",
            Method.GET,
            null,
            true,
            null,
            query,
        )
        return try {
            client.json.decodeFromString<List<LibraryAsset>>(body)
        } catch (_: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    suspend fun asset(householdId: String, assetId: String): LibraryAsset {
        val (body, status) = client.fetchBody(
            "/households/$householdId/assets/$assetId",
            Method.GET,
            null,
            true,
            null,
            emptyMap(),
        )
        return try {
            client.json.decodeFromString<LibraryAsset>(body)
        } catch (_: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Mints a signed URL for the given variant of an asset. */
    suspend fun mintUrl(
        householdId: String,
        assetId: String,
        variant: String,
    ): MintedUrl {
        val (body, status) = client.fetchBody(
            "/households/$householdId/assets/$assetId/url",
            Method.POST,
            client.json.encodeToString(MintBody(variant)),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<MintedUrl>(body)
        } catch (_: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Downloads the bytes behind a URL. */
    suspend fun fetchBytes(url: String): ByteArray = withContext(Dispatchers.IO) {
        // The request is built from the URL alone, with no headers from ApiClient, and execute
        // blocks, which is why the whole call runs inside withContext(Dispatchers.IO).
        val request = Request.Builder().url(url).get().build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw ApiError(response.code, "Something went wrong. Try again.")
            }
            // A successful response without a body yields an empty array rather than an error.
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    /** Uploads bytes to a URL with PUT and returns the response's ETag. */
    suspend fun upload(
        bytes: ByteArray,
        url: String,
        contentType: String? = null,
    ): String = withContext(Dispatchers.IO) {
        val body = bytes.toRequestBody(uploadMediaType(contentType))
        val request = Request.Builder().url(url).put(body).build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Unlike fetchBytes, the error message here is the server's response text when
                // there is a body, and the fixed message only when the body is null.
                throw ApiError(
                    response.code,
                    response.body?.string() ?: "Something went wrong. Try again.",
                )
            }
            // A missing ETag header returns an empty string rather than failing, so callers cannot
            // tell a missing header from an empty one.
            response.header("ETag").orEmpty()
        }
    }

    // --- PhotoReadingServer

    override suspend fun storeRead(
        draft: JsonObject,
        frameCount: Int?,
        assetId: String,
        deviceId: String,
        householdId: String,
    ) {
        // The draft JsonObject is embedded as it is, alongside deviceId and the nullable
        // frameCount, and the result of fetchBody is discarded.
        client.fetchBody(
            "/households/$householdId/assets/$assetId/enrichment",
            Method.PUT,
            client.json.encodeToString(DeviceReadBody(deviceId, draft, frameCount)),
            true,
            null,
            emptyMap(),
        )
    }

    override suspend fun sendFrames(
        frames: List<ByteArray>,
        assetId: String,
        householdId: String,
    ) {
        client.fetchBody(
            "/households/$householdId/assets/$assetId/enrichment/frames",
            Method.POST,
            client.json.encodeToString(
                FramesBody(frames.map {
                    // Each frame is encoded with the standard Base64 alphabet and labeled
                    // image/jpeg, whatever its actual bytes, so the JSON body grows by about a
                    // third over the raw frame sizes.
                    FrameBody(
                        Base64.getEncoder().encodeToString(it),
                        "image/jpeg",
                    )
                }),
            ),
            true,
            null,
            emptyMap(),
        )
    }

    /**
     * Unlike every other call in this class, the path is scoped to the device under /me rather
     * than to a household.
     */
    override suspend fun reportPhotoReading(reads: Boolean, deviceId: String) {
        client.fetchBody(
            "/me/devices/$deviceId/photo-reading",
            Method.PUT,
            client.json.encodeToString(PhotoReadingBody(reads)),
            true,
            null,
            emptyMap(),
        )
    }

    /** Deletes an asset from the household library. */
    suspend fun deleteFromLibrary(householdId: String, assetId: String) {
        // Only five arguments are passed, so the query map and timeout fall back to fetchBody's
        // defaults.
        client.fetchBody(
            "/households/$householdId/assets/$assetId",
            Method.DELETE,
            null,
            true,
            null,
        )
    }

    /** Records that a device removed its local copy of an asset. */
    suspend fun recordDeviceRemoval(
        householdId: String,
        deviceId: String,
        localIdentifier: String,
    ) {
        // The device and its local identifier travel in the body, and the asset itself is not
        // named in the path.
        client.fetchBody(
            "/households/$householdId/assets/device-removal",
            Method.POST,
            client.json.encodeToString(
                DeviceRemovalBody(deviceId, localIdentifier),
            ),
            true,
            null,
            emptyMap(),
        )
    }

    companion object {
        /**
         * Default page length for library when no limit is given.
         */
        const val PAGE_SIZE = 60
        /**
         * 16 * 1024 * 1024 evaluates to 16,777,216 bytes.
         */
        const val MULTIPART_THRESHOLD_BYTES = 16L * 1024 * 1024

        const val KIND_IMAGE = "image"
        const val KIND_VIDEO = "video"
        const val KIND_DOCUMENT = "document"
        const val KIND_AVATAR = "avatar"

        const val VARIANT_BROWSE = "browse"
        /**
         * VARIANT_ORIGINAL and TARGET_ORIGINAL share the value "original", so the string alone
         * does not show which field it came from.
         */
        const val VARIANT_ORIGINAL = "original"
        const val VARIANT_SQUARE = "square"
        const val AVATAR_SIDE = 256

        const val DERIVATIVE_READY = "ready"
        const val DERIVATIVE_FAILED = "failed"
        const val DERIVATIVE_NONE = "none"
        const val UNDERSTOOD_PENDING = "pending"
        const val UNDERSTOOD = "understood"
        /**
         * DERIVATIVE_FAILED and UNDERSTOOD_FAILED are both "failed", so comparisons must be made
         * against the field the value was read from.
         */
        const val UNDERSTOOD_FAILED = "failed"
        const val TARGET_ORIGINAL = "original"
        const val TARGET_COMPONENT = "component"

        const val WRITE_CAPABILITY = "photos.write"
        const val READ_CAPABILITY = "photos.read"
        const val DELETE_CAPABILITY = "photos.delete"

        /**
         * READ_BY_DEVICE and READ_BY_SERVER are distinct literals.
         */
        const val READ_BY_DEVICE = "device_model"
        const val READ_BY_SERVER = "server_model"

        /**
         * These three outcome strings are the values a precheck result is compared against.
         */
        const val OUTCOME_UPLOAD_REQUIRED = "upload_required"
        const val OUTCOME_ALREADY_BACKED_UP = "already_backed_up"
        const val OUTCOME_DECLINED = "declined"

        const val REASON_IN_TRASH = "in_trash"
        const val REASON_TOMBSTONED = "tombstoned"
    }
}
