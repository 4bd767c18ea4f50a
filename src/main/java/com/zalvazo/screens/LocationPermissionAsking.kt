package com.zalvazo.screens

/**
 * Fine and background access are checked and requested separately; each request returns only its
 * own grant.
 */
interface LocationPermissionAsking {
    /** Whether fine location is granted. */
    fun fine(): Boolean

    /** Whether background location is granted. */
    fun background(): Boolean

    /** Whether a request is waiting for the person's answer. */
    val awaitingAnswer: Boolean

    /** Asks for fine location; returns whether it was granted. */
    suspend fun requestFine(): Boolean

    /** Asks for background location; returns whether it was granted. */
    suspend fun requestBackground(): Boolean
}
