package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A page of the Threads board: the lists that exist plus the flags the caller needs to drive the board.
 */
@Serializable
data class ThreadListPage(
    val lists: List<ThreadLinkedList> = emptyList(),
    /** Lists that can still be added. */
    val availableLists: List<ThreadLinkedList> = emptyList(),
    /** Whether the caller may link / unlink threads. */
    val canLink: Boolean = false,
    /** Whether the caller may create new lists. */
    val canCreate: Boolean = false,
)
