/*
 * Wraps ApiClient for two calls: send posts a list of events as one batch, and features fetches
 * the feature set. Each takes body text and status from fetchBody, decodes with the client's
 * shared Json, and turns a decode failure into an ApiError carrying that status.
 */
package com.zalvazo.net

import kotlinx.serialization.SerializationException

/**
 * Product telemetry — the `/events` and `/features` endpoints.
 */
class TelemetryApi(private val client: ApiClient) {

    /** `POST /events` — append a batch. */
    suspend fun send(events: List<TelemetryEvent>): EventReceipt {
        // Events go out wrapped in one batch object, not as a bare list.
        val batch = EventBatch(events)
        val body = client.json.encodeToString(EventBatch.serializer(), batch)
        val (text, status) = client.fetchBody(
            "/events",
            Method.POST,
            body,
            false,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(EventReceipt.serializer(), text)
        } catch (e: SerializationException) {
            // Only decode failures are caught here; the response status is kept so the error still
            // reports what the server returned.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** `GET /features` — the runtime-gated feature surface. */
    @Throws(ApiError::class)
    suspend fun features(): FeatureSet {
        val (text, status) = client.fetchBody(
            "/features",
            Method.GET,
            null,
            false,
            null,
            emptyMap(),
        )
        return try {
            client.json.decodeFromString(FeatureSet.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }
}
