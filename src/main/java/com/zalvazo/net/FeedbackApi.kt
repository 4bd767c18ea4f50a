package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Sends app feedback to the server and reads back what the signed-in user
// has filed.
class FeedbackApi(private val client: ApiClient) {

    // The feedback the signed-in user has filed.
    suspend fun history(): List<FeedbackReport> {
        // A reply without a `reports` field decodes to an empty list, not an error.
        val (text, status) = client.fetchBody("/me/feedback", Method.GET, null, true, null, emptyMap())
        return try {
            client.json.decodeFromString<FeedbackHistory>(text).reports
        } catch (e: SerializationException) {
            // Only decode failures are mapped here. They keep the HTTP status; any other exception
            // passes through unchanged.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    // Files a new report and returns it as the server stored it.
    suspend fun send(report: NewFeedback): FeedbackReport {
        val (text, status) = client.fetchBody(
            path = "/me/feedback",
            method = Method.POST,
            body = client.json.encodeToString(report),
            true,
            null,
            emptyMap(),
            timeout = RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<FeedbackReport>(text)
        } catch (e: SerializationException) {
            // As in history(), a reply that is not a FeedbackReport becomes ApiError with the
            // status.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    companion object {
        const val SCREEN = "settings"

        // Most attachments a single report may carry.
        const val ATTACHMENT_LIMIT = 4
    }
}
