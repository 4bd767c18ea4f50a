package com.zalvazo.net

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/** Shared token cache entry and lock, one per name. */
internal object TokenCaches {
    class Entry {
        var credentials: Credentials? = null
        var resolved: Boolean = false
        val mutex = Mutex()
    }

    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Concurrent callers for one name get the same Entry; entries are never removed.
     */
    fun forName(name: String): Entry = entries.getOrPut(name) { Entry() }
}
