package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The per-household tool-toggle adapter (`/tools` + `/tools/:toolName`).
 * An undecodable response body maps to an [ApiError] carrying the HTTP status.
 */
internal class ToolsApi(private val client: ApiClient) {
    /**
     * Every tool group of the household, decoded from the response body.
     */
    suspend fun tools(householdId: String): List<HouseholdToolGroup> {
        val (body, status) = client.fetchBody(
            path = "/households/$householdId/tools",
            method = Method.GET,
            body = null,
            true,
            null,
            emptyMap(),
        )
        return try {
            // The decode target comes from the return type, List<HouseholdToolGroup>.
            client.json.decodeFromString(body)
        } catch (e: SerializationException) {
            // Only decode failures are mapped here. The status is whatever the server sent, so a
            // 200 with a malformed body still surfaces as an ApiError.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Enables or disables [toolName] for the household with a `PUT`.
     */
    suspend fun setEnabled(householdId: String, toolName: String, enabled: Boolean) {
        // The request body is a single-field object, e.g. {"enabled":false} when disabling.
        val (body, status) = client.fetchBody(
            path = "/households/$householdId/tools/$toolName",
            method = Method.PUT,
            body = client.json.encodeToString(buildJsonObject { put("enabled", enabled) }),
            true,
            null,
            emptyMap(),
            timeout = RequestTimeout.STANDARD,
        )
        try {
            // The response body carries nothing needed here; it is decoded only to
            // check that it is a JSON object, then discarded.
            client.json.decodeFromString<JsonObject>(body)
        } catch (e: SerializationException) {
            // A body that is valid JSON but not an object also fails the decode and lands here.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }
}
