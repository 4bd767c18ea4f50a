package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Response telling whether the item was removed. */
@Serializable
data class Removed(
    val removed: Boolean,
)
