package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Per-object copy slot.
 * [state] is `ready` once the slot carries its [url], together with [expiresAt] and the
 * [objectKey].
 */
@Serializable
data class BrowseCopySlot(
    val state: String,
    val objectKey: String? = null,
    val expiresAt: String? = null,
    val url: String? = null,
) {
    /** True when [state] is "ready". */
    val isReady: Boolean get() = state == "ready"

    /** Prints only [state], so [url] stays out of logs. */
    override fun toString(): String = "BrowseCopySlot(state=$state)"
}
