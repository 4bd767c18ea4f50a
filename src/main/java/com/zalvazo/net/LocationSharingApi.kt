/*
 * Wraps the household location-sharing routes around an ApiClient. Each JSON call sends through
 * fetchBody, which yields a body and status, then passes both to the private decode, which parses
 * with the client's Json and turns any parse failure into an ApiError carrying that status. The
 * map route instead returns raw bytes via fetchBytes. report folds a 409 into a NOT_SHARING
 * outcome and rethrows every other error.
 */
package com.zalvazo.net

import com.zalvazo.location.LocationContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

/**
 * Location-sharing routes for a household and for the signed-in user's own position.
 */
class LocationSharingApi(private val client: ApiClient) {

    suspend fun mine(householdId: String): MyShare {
        val (body, status) = client.fetchBody(
            "/households/$householdId/location-sharing",
            Method.GET, null, true, null, emptyMap(),
        )
        // T is inferred as MyShare from the function's return type.
        return decode(body, status)
    }

    suspend fun turnOn(householdId: String) {
        val (body, status) =
            client.fetchBody("/households/$householdId/location-sharing", Method.PUT, null, true, null, emptyMap())
        // The parsed JsonObject is discarded; decoding only makes a body that is not a JSON object
        // fail as an ApiError.
        decode<JsonObject>(body, status)
    }

    /**
     * Same household route as turnOn, sent as DELETE.
     */
    suspend fun turnOff(householdId: String) {
        val (body, status) =
            client.fetchBody("/households/$householdId/location-sharing", Method.DELETE, null, true, null, emptyMap())
        decode<JsonObject>(body, status)
    }

    /** Turns sharing on for one person of the household. */
    suspend fun turnOn(householdId: String, person: String) {
        val (body, status) = client.fetchBody(
            "/households/$householdId/persons/$person/location-sharing",
            Method.PUT, null, true, null, emptyMap(),
        )
        decode<JsonObject>(body, status)
    }

    suspend fun turnOff(householdId: String, person: String) {
        val (body, status) = client.fetchBody(
            "/households/$householdId/persons/$person/location-sharing",
            Method.DELETE, null, true, null, emptyMap(),
        )
        decode<JsonObject>(body, status)
    }

    suspend fun tracker(householdId: String): List<TrackerRow> {
        val (body, status) =
            client.fetchBody("/households/$householdId/tracker", Method.GET, null, true, null, emptyMap())
        // T is inferred as List<TrackerRow>, so the body must be a JSON array.
        return decode(body, status)
    }

    /** The tracker's map as image bytes. `person` narrows it to one member;
     *  absent means the whole household. */
    suspend fun trackerMap(
        householdId: String,
        width: Int, height: Int, scale: Int,
        scheme: String,
        person: String? = null,
    ): ByteArray = client.fetchBytes(
        "/households/$householdId/tracker/map",
        mapOf(
            "width" to width.toString(),
            "height" to height.toString(),
            "scale" to scale.toString(),
            "scheme" to scheme,
        ).let { if (person == null) it else it + ("person" to person) },
    )

    /** Posts the caller's fix; a 409 means the caller isn't sharing. */
    suspend fun report(fix: LocationContext): ReportOutcome = try {
        // The fix's fields are copied into ReportBody and encoded with the client's own Json, so
        // both directions share its settings.
        val (body, status) = client.fetchBody(
            "/me/location",
            Method.POST,
            client.json.encodeToString(
                ReportBody.serializer(),
                ReportBody(
                    lat = fix.latitude,
                    lon = fix.longitude,
                    accuracyM = fix.accuracyM,
                    capturedAt = fix.capturedAt,
                ),
            ),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        decode<JsonObject>(body, status)
        // Reached only when decode did not throw.
        ReportOutcome.ACCEPTED
    } catch (e: ApiError) {
        // For example, status 409 returns NOT_SHARING, while status 500 is rethrown; exceptions
        // that are not ApiError never reach this catch.
        if (e.status == 409) ReportOutcome.NOT_SHARING else throw e
    }

    /** Decodes a response body; a body that doesn't parse becomes an [ApiError] with the response status. */
    private inline fun <reified T> decode(body: String, status: Int): T = try {
        val json = client.json
        // Because the function is inline with a reified T, the serializer can be looked up from
        // the client's serializersModule at each call site.
        json.decodeFromString(json.serializersModule.serializer<T>(), body)
    } catch (e: SerializationException) {
        // The body and the parse details are dropped, so callers see only the status and a generic
        // message.
        throw ApiError(status, "Something went wrong. Try again.")
    }

    /**
     * Delegates the whole decision to ChatApi.routeIsMissing.
     */
    companion object {
        /** Whether the error means the location route is missing. */
        fun routeIsMissing(error: Throwable): Boolean = ChatApi.routeIsMissing(error)
    }
}
