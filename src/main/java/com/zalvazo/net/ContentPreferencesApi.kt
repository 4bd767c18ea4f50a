/*
 * Reads and updates the user's content preferences at one endpoint through ApiClient.fetchBody,
 * decoding each response body with the client's shared JSON instance. A body that fails to decode
 * becomes an ApiError carrying the returned status and a generic message.
 */
package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

public class ContentPreferencesApi(private val client: ApiClient) {
    public suspend fun read(): ContentPreferences {
        val (body, status) = client.fetchBody("/me/content-preferences", Method.GET, null, true, null, emptyMap())
        return try {
            client.json.decodeFromString<ContentPreferences>(body)
        } catch (e: SerializationException) {
            // Only decode failures are caught here; exceptions thrown by fetchBody itself sit
            // outside the try and propagate unchanged.
            throw ApiError(status = status, detail = "Something went wrong. Try again.")
        }
    }

    /** Sends the new value and returns the preferences the server responds with. */
    public suspend fun save(value: Boolean): ContentPreferences {
        // The request body is a JSON object with the single key avoid_profanity, built by hand
        // rather than encoded from ContentPreferences.
        val (body, status) = client.fetchBody(
            "/me/content-preferences",
            Method.PUT,
            client.json.encodeToString(buildJsonObject { put("avoid_profanity", value) }),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ContentPreferences>(body)
        } catch (e: SerializationException) {
            throw ApiError(status = status, detail = "Something went wrong. Try again.")
        }
    }
}
