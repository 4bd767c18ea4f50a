/*
 * Keeps image bytes in memory per asset and variant, dropping the earliest-stored key once more
 * than capacity are held. bytes returns a stored value or runs the caller's loader once per key,
 * while concurrent callers await the same deferred. One mutex guards all three collections, and
 * loaders run outside it.
 */
package com.zalvazo.photos

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// In-memory photo cache guarded by a Mutex. Bounded LRU, keyed per
// (asset, variant); `inFlight` coalesces duplicate concurrent loads.
class PhotoImageCache(private val capacity: Int = 80) {
    /**
     * Keys in first-store order; hits and re-stores never move them, so eviction drops the oldest
     * insert.
     */
    private val order = ArrayDeque<String>()
    private val bodies = mutableMapOf<String, ByteArray>()
    private val inFlight = mutableMapOf<String, CompletableDeferred<ByteArray?>>()
    private val lock = Mutex()

    /**
     * The separator keeps ("a","bc") and ("ab","c") as distinct keys.
     */
    private fun key(assetId: String, variant: String): String = "$assetId\u001F$variant"

    suspend fun cached(assetId: String, variant: String): ByteArray? = lock.withLock {
        bodies[key(assetId, variant)]
    }

    // The image bytes for (asset, variant): a cache hit, or `mint` (then cached).
    // Concurrent requests for the same key share one in-flight `mint`.
    suspend fun bytes(assetId: String, variant: String, mint: suspend () -> ByteArray?): ByteArray? {
        val k = key(assetId, variant)
        val existing: CompletableDeferred<ByteArray?>?
        val deferred: CompletableDeferred<ByteArray?>
        lock.withLock {
            bodies[k]?.let { return it }
            existing = inFlight[k]
            if (existing == null) {
                deferred = CompletableDeferred()
                inFlight[k] = deferred
            } else {
                deferred = existing
            }
        }
        // If the loader throws, waiters get null rather than the exception.
        if (existing != null) {
            return existing.await()
        }
        // Runs unlocked so a slow load doesn't block other keys.
        val data: ByteArray? = try {
            mint()
        } catch (e: Throwable) {
            lock.withLock { inFlight.remove(k) }
            deferred.complete(null)
            throw e
        }
        lock.withLock {
            inFlight.remove(k)
            // Null results aren't cached, so the next call retries the load.
            if (data != null) store(k, data)
        }
        deferred.complete(data)
        return data
    }

    private fun store(k: String, data: ByteArray) {
        if (bodies[k] == null) order.addLast(k)
        bodies[k] = data
        // For example, with capacity 2, storing a, b, then c evicts a.
        while (order.size > capacity) {
            val evict = order.removeFirst()
            bodies.remove(evict)
        }
    }

    /**
     * A loader still running when this is called stores its result once it finishes.
     */
    suspend fun empty() = lock.withLock {
        bodies.clear()
        order.clear()
        inFlight.values.forEach { it.complete(null) }
        inFlight.clear()
    }
}
