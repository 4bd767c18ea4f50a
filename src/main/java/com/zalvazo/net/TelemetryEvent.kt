package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Zalvazo telemetry event; `props` defaults to an empty map. */
@Serializable
data class TelemetryEvent(
    val installId: String,
    val eventName: String,
    val occurredAt: String,
    val sessionId: String,
    val client: String,
    val appVersion: String,
    val props: Map<String, String> = emptyMap(),
)
