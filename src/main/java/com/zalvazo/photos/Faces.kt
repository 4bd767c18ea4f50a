package com.zalvazo.photos

import com.zalvazo.net.ApiClient
import com.zalvazo.net.Avatar
import com.zalvazo.net.PhotosApi

/**
 * Face crops, kept in a [PhotoImageCache] keyed by the avatar's asset id.
 *
 * `fetch` defaults to downloading through the photos backend; it is a constructor parameter so
 * another source can be supplied.
 */
class Faces internal constructor(
    private val fetch: suspend (url: String) -> ByteArray? = { url ->
        // A fresh client for each download; any failure yields null.
        try {
            PhotosApi(ApiClient("")).fetchBytes(url)
        } catch (e: Exception) {
            // Failed downloads reach callers of bytes as null instead of an exception.
            null
        }
    },
) {
    // Bounded at 120 entries, all under the "square" key, so at most one crop per avatar asset id.
    private val cache = PhotoImageCache(capacity = 120)

    /** The crop's bytes if they are already cached, without fetching. */
    suspend fun cached(avatar: Avatar): ByteArray? = cache.cached(avatar.assetId, "square")

    /** Cached bytes, fetched through [fetch] on a miss. */
    suspend fun bytes(avatar: Avatar): ByteArray? =
        cache.bytes(avatar.assetId, "square") { fetch(avatar.url) }

    suspend fun empty() = cache.empty()

    // The default lazy is synchronized, so concurrent first uses still create one instance.
    companion object {
        /** Shared instance, created on first use. */
        val shared by lazy { Faces() }
    }
}
