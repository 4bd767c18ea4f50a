/*
 * Fetches and decodes the user's terms standing, and posts acceptance of the given version ids,
 * both through ApiClient as authenticated calls with no query parameters.
 */
package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString

class TermsApi(private val client: ApiClient) {
    suspend fun standing(): StandingTerms {
        val (text, status) = client.fetchBody("/me/terms", Method.GET, authenticated = true, query = emptyMap())
        // A body that does not decode becomes an ApiError carrying the status from fetchBody and a
        // generic message.
        return try { client.json.decodeFromString(text) }
        catch (_: SerializationException) { throw ApiError(status, "Something went wrong. Try again.") }
    }

    suspend fun accept(versionIds: List<String>) {
        // The returned body and status are discarded.
        client.fetchBody(
            "/me/terms/acceptances", Method.POST,
            authenticated = true, body = client.json.encodeToString(TermsAcceptance(versionIds)),
            query = emptyMap(),
        )
    }
}
