package com.zalvazo.net

import kotlinx.serialization.SerializationException

/**
 * The everything-view client. One request to `/aggregate` returns the
 * cross-house dump.
 */
class AggregateApi(val client: ApiClient) {

    /**
     * Fetch the full cross-house dump in one request. A body that can't be
     * decoded is reported as an [ApiError] carrying the response status.
     */
    suspend fun everything(): Aggregate {
        // The status is taken alongside the body so that a decode failure below can still report
        // it.
        val (body, status) = client.fetchBody("/aggregate", Method.GET, null, true, null, emptyMap())
        return try {
            client.json.decodeFromString(Aggregate.serializer(), body)
        } catch (e: SerializationException) {
            // Only decode failures are converted; the response status is kept, but the parse
            // detail is dropped in favour of a generic message.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** The calendars client, sharing this client's [ApiClient]. */
    val calendars: CalendarsApi get() = CalendarsApi(client)

    companion object {
        /** The everything-view horizon in days. */
        const val HORIZON_DAYS: Int = 7
        /** Per-house row cap. */
        const val PER_HOUSE: Int = 25
    }
}
