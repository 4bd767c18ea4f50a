package com.zalvazo.notifications

/**
 * The small key/boolean store the push memory is kept in.
 */
interface PushPrefs {
    /**
     * Must answer for keys never set, since PushMemory reads before writing.
     */
    fun get(key: String): Boolean
    fun set(key: String, value: Boolean)
    fun remove(key: String)
    fun keys(): Set<String>
}
