package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Position report body: coordinates, accuracy radius in metres and the capture time. */
@Serializable
internal data class ReportBody(
    val lat: Double,
    val lon: Double,
    val accuracyM: Double,
    val capturedAt: String,
)
