/*
 * Serializable wrapper that carries a list of telemetry events under a single events field.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class EventBatch(
    val events: List<TelemetryEvent>,
)
