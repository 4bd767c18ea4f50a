/*
 * Serializable trip list; kind and openItems fall back to null and zero when absent from the
 * input.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class TripList(
    val id: String,
    val title: String,
    /** Null when unspecified. */
    val kind: String? = null,
    val openItems: Int = 0,
)
