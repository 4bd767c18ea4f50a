package com.zalvazo.screens

import com.zalvazo.net.AlbumItem
import kotlinx.coroutines.flow.StateFlow

/**
 * What the album screen reads from and drives on its host.
 */
interface AlbumHost {
    /**
     * As a StateFlow it always holds a value; new collectors get the latest count first.
     */
    val finishedRuns: StateFlow<Int>
    fun activeHousehold(): String?
    fun enter(householdId: String)
    fun mayRead(): Boolean
    suspend fun refresh()
    /** Sends browse copies for the given items and returns the resulting
     *  id/bytes pairs. */
    suspend fun sendLateBrowseCopies(items: List<AlbumItem>): List<Pair<String, ByteArray>>
}
