package com.zalvazo.photos

import android.content.Context
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

class AlbumBytes(
    private val root: File,
    /** Byte quota for this store; 300 MB by default. Past the cap the oldest
     *  files are removed first. */
    private val diskLimit: Long = 300L * 1024L * 1024L,
    /** (url) → jpeg bytes, or null if the blob can't be fetched. */
    private val fetch: suspend (String) -> ByteArray?,
) {
    /** Coalescing same-photo concurrent loads: callers asking for one
     *  household/hash share one fetch. */
    private val lock = Mutex()
    private val inFlight = mutableMapOf<String, CompletableDeferred<ByteArray?>>()

    /** The cache file location for (household, hash). */
    private fun file(household: String, hash: String): File =
        File(File(root, household), "$hash.jpg")

    /**
     * Returns the photo's bytes, saving them in this app's own cache as a side
     * effect. On a hit this only freshens mtime (the oldest-first trim then
     * keeps recently viewed entries longer). On a miss it fetches `url`, or,
     * when there is no url or that fetch yields nothing, a url produced by
     * `mint`; fetched bytes are stored. Null = not cached and not fetchable
     * right now.
     */
    suspend fun browseBytes(
        household: String,
        hash: String,
        url: String?,
        mint: suspend () -> String?,
    ): ByteArray? {
        val path = file(household, hash)
        withContext(Dispatchers.IO) {
            // A fresh mtime keeps this photo out of the oldest-first trim for longer.
            if (path.exists()) path.setLastModified(System.currentTimeMillis())
            if (path.exists()) path.readBytes() else null
        }?.let { return it }
        val key = "$household/$hash"
        val (slot, leader) = lock.withLock {
            val existing = inFlight[key]
            if (existing != null) existing to false
            else CompletableDeferred<ByteArray?>().also { inFlight[key] = it } to true
        }
        // Only the first caller for a key runs the fetch; the rest get its result, null included.
        if (!leader) return slot.await()
        val bytes = try {
            // A null from the `url` fetch falls through to `mint`, the same as a missing `url`.
            url?.let { fetch(it) } ?: mint()?.let { fetch(it) }
        } catch (e: CancellationException) {
            slot.complete(null)
            lock.withLock { inFlight.remove(key) }
            throw e
        } catch (e: Exception) {
            null
        }
        try {
            if (bytes != null) store(bytes, household, hash)
        } finally {
            slot.complete(bytes)
            // Dropping the entry after completion means a later miss fetches again instead of reusing
            // this result.
            lock.withLock { inFlight.remove(key) }
        }
        return bytes
    }

    /** Save `bytes` as the cache file for (household, hash). */
    suspend fun store(bytes: ByteArray, household: String, hash: String) {
        withContext(Dispatchers.IO) {
            val target = file(household, hash)
            target.parentFile?.mkdirs()
            // write-then-rename: a crash mid-write never leaves a file at the
            // final name that isn't whole.
            val part = File(target.parentFile, target.name + ".part")
            part.writeBytes(bytes)
            part.renameTo(target)
            if (!trimmed) {
                trimmed = true
                trim()
            }
        }
    }

    /** Removes every cached album file under the root; returns whether the
     *  deletion succeeded. */
    suspend fun empty(): Boolean = withContext(Dispatchers.IO) {
        root.deleteRecursively()
    }

    private var trimmed = false  // trim() runs once per instance, on the first store

    /** Oldest-first eviction down to the quota. */
    private fun trim() {
        // Counts files across every household, so the quota covers the whole root.
        val files = root.walkTopDown().filter { it.isFile }.toList()
        var total = files.sumOf { it.length() }
        for (f in files.sortedBy { it.lastModified() }) {
            // Stops once under quota, e.g. 310 MB total with a 20 MB oldest file deletes just that
            // one (290 MB).
            if (total <= diskLimit) break
            total -= f.length()
            f.delete()
        }
    }

    companion object {
        private val http by lazy { OkHttpClient() }

        /** App-wide instance rooted in this app's cache directory. */
        @Volatile
        var current: AlbumBytes? = null
            private set

        fun shared(context: Context): AlbumBytes {
            current?.let { return it }
            // Re-checks under the lock so two first callers never build two instances.
            return synchronized(this) {
                current ?: AlbumBytes(
                    root = File(context.cacheDir, "album"),
                    fetch = { url ->
                        // plain GET of the given URL
                        withContext(Dispatchers.IO) {
                            val req = Request.Builder().url(url).get().build()
                            // Non-2xx responses yield null; `use` closes the response either way.
                            http.newCall(req).execute().use { resp ->
                                if (resp.isSuccessful) resp.body?.bytes() else null
                            }
                        }
                    },
                ).also { current = it }
            }
        }
    }
}
