package com.zalvazo.location

/** The ways a fix gets delivered: significant-move listener + work fallback (continuous),
 *  and a one-shot current fix. */
interface LocationScheduler {
    /** Register the move-driven listener and the periodic fallback. */
    fun start()

    /** One fix request. */
    fun requestFix()

    /** Unregister everything. */
    fun stop()
}
