package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Latest last-known position per person. */
@Serializable
data class TrackerRow(
    val personId: String,
    val name: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val accuracyM: Double? = null,
    val capturedAt: String? = null,
    val near: String? = null,
    val distanceM: Double? = null,
    val stale: Boolean = false,
)
