package com.zalvazo.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The backend stand-in's telemetry (net/TelemetryApi.kt): `POST /events` keeps each complete event
 * of a batch and counts the rest as rejected; `GET /features` serves the flags in [Telemetry.features].
 */
fun Backend.telemetryRoutes() {
    route("POST", "/events", authenticated = false) {
        val batch = body["events"] as? JsonArray ?: fail(422, "events is required")
        val (kept, rejected) = batch.partition { event ->
            event is JsonObject && REQUIRED.all { !event.string(it).isNullOrBlank() }
        }
        backend.telemetry.events += kept.map { it as JsonObject }
        obj("accepted" to kept.size, "rejected" to rejected.size)
    }

    route("GET", "/features", authenticated = false) {
        obj("features" to JsonObject(backend.telemetry.features.mapValues { element(it.value) }))
    }
}

private val REQUIRED = listOf("install_id", "event_name", "occurred_at", "session_id", "client", "app_version")

/** The events received, and the feature flags served (none are on until someone sets them). */
class Telemetry {
    val events = mutableListOf<JsonObject>()
    val features = LinkedHashMap<String, Boolean>()
}

val Backend.telemetry: Telemetry get() = state { Telemetry() }
