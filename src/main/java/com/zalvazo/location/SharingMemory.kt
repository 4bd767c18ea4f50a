package com.zalvazo.location

/** Where the "Sharing anywhere" toggle is remembered. */
interface SharingMemory {
    /**
     * The preferences-backed version returns false until something is written.
     */
    fun read(): Boolean
    fun write(value: Boolean)
}
