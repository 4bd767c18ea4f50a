package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Sharing state: whether sharing is on, whether a manager lock applies, and optionally who
 * turned it on.
 */
@Serializable
data class MyShare(
    val sharing: Boolean,
    val managerLock: Boolean,
    val turnedOnBy: String? = null,
)
