package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Waitlist capture client. */
class WaitlistApi(val client: ApiClient) {

    /** Address of the waitlist page on the client's base URL. */
    val pageUrl: String get() = client.baseUrl.trimEnd('/') + PAGE_PATH

    /** POSTs [email] to the waitlist. */
    suspend fun join(email: String) {
        val (raw, status) =
            client.fetchBody(
                PATH,
                Method.POST,
                client.json.encodeToString(WaitlistRequest(email)),
                false,
                null,
                emptyMap(),
                RequestTimeout.STANDARD,
            )
        try {
            // The decoded value is discarded; decoding only checks that the body has the
            // WaitlistJoined shape.
            client.json.decodeFromString<WaitlistJoined>(raw)
        } catch (e: SerializationException) {
            // Any body that fails to decode becomes an ApiError with the response status and a
            // fixed message, dropping the cause.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    companion object {
        /** Waitlist API path. */
        const val PATH = "/api/waitlist"

        /** Path of the waitlist page. */
        const val PAGE_PATH = "/waitlist.html"

        /** Live deployment configuration. */
        fun live(): WaitlistApi = WaitlistApi(ApiClient("https://app.example"))
    }
}
