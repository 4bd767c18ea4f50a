package com.zalvazo.net

import kotlinx.serialization.SerializationException
import okhttp3.RequestBody.Companion.asRequestBody

/** `GET /households/{id}/album` — one page of the household album. */
suspend fun PhotosApi.album(
    householdId: String,
    cursor: String? = null,
    limit: Int = ALBUM_PAGE_SIZE,
): AlbumPage {
    val q = buildMap {
        put("limit", limit.toString())
        // The cursor is omitted for the first page. The limit is always sent.
        if (cursor != null) put("cursor", cursor)
    }
    val (raw, status) = client.fetchBody(
        "/households/$householdId/album", Method.GET, null, true, null, q)
    return try {
        client.json.decodeFromString(AlbumPage.serializer(), raw)
    } catch (e: SerializationException) {
        // A malformed body is reported with the HTTP status from the fetch, so callers still see
        // the server's code.
        throw ApiError(status, "Something went wrong. Try again.")
    }
}

/** `POST /households/{id}/assets/{asset_id}/browse-copy` — reserve the browse-copy slot. */
suspend fun PhotosApi.browseCopySlot(
    householdId: String, assetId: String, byteSize: Long, width: Int?, height: Int?,
): BrowseCopySlot {
    val (raw, status) = client.fetchBody(
        "/households/$householdId/assets/$assetId/browse-copy",
        Method.POST,
        client.json.encodeToString(
            BrowseCopyBody.serializer(), BrowseCopyBody(byteSize, width, height)),
        true,
        null,
        emptyMap(),
        RequestTimeout.STANDARD,
    )
    return try {
        client.json.decodeFromString(BrowseCopySlot.serializer(), raw)
    } catch (e: SerializationException) {
        throw ApiError(status, "Something went wrong. Try again.")
    }
}

/** `POST /households/{id}/assets/{asset_id}/browse-copy/finalize` — confirm the browse copy. */
suspend fun PhotosApi.finalizeBrowseCopy(
    householdId: String, assetId: String, byteSize: Long, width: Int?, height: Int?,
) {
    val (raw, status) = client.fetchBody(
        "/households/$householdId/assets/$assetId/browse-copy/finalize",
        Method.POST,
        client.json.encodeToString(
            BrowseCopyBody.serializer(), BrowseCopyBody(byteSize, width, height)),
        true,
        null,
        emptyMap(),
        RequestTimeout.STANDARD,
    )
    // The decoded value is discarded. Decoding only checks the reply's shape, and a mismatch
    // surfaces as ApiError.
    try {
        client.json.decodeFromString(BrowseCopyDone.serializer(), raw)
    } catch (e: SerializationException) {
        throw ApiError(status, "Something went wrong. Try again.")
    }
}

/**
 * Upload a file to a presigned PUT URL, returning the response's `ETag`
 * (empty if absent). Streams from disk on [kotlinx.coroutines.Dispatchers.IO]
 * so a large file is never buffered into memory.
 *
 * [contentType] selects the request's media type via [uploadMediaType].
 */
suspend fun PhotosApi.upload(
    file: java.io.File,
    url: String,
    contentType: String? = null,
): String = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    val request = okhttp3.Request.Builder()
        .url(url)
        .put(file.asRequestBody(uploadMediaType(contentType)))
        .build()
    // use closes the response even when a non-2xx status throws.
    http.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw ApiError(response.code, "Something went wrong. Try again.")
        // A missing ETag yields an empty string rather than null.
        response.header("ETag") ?: ""
    }
}

/**
 * Download a presigned GET URL to a file, returning the bytes written. Streams
 * to disk on [kotlinx.coroutines.Dispatchers.IO] so a large file never sits in memory.
 */
suspend fun PhotosApi.download(url: String, into: java.io.File): Long =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        http.newCall(okhttp3.Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiError(resp.code, "Something went wrong. Try again.")
            // A response without a body counts as a failure, even after a success status.
            val body = resp.body ?: throw ApiError(resp.code, "Something went wrong. Try again.")
            // copyTo returns the byte count, which becomes the function's result through use. The
            // 64 KiB buffer bounds memory for any file size.
            into.outputStream().use { out -> body.byteStream().copyTo(out, 64 * 1024) }
        }
    }

/** Long-edge size of a browse copy. */
const val BROWSE_LONG_EDGE = 1024

/** Default album page size. */
const val ALBUM_PAGE_SIZE = 48
