/*
 * Reads and writes the assistant thread id stored on a subject row, addressing the row by the
 * subject's path within a household. Reads GET that path and decode by subject kind. Binding
 * PATCHes a serialized SubjectThreadPatch there and decodes the returned row. Each decode failure
 * becomes an ApiError carrying the response status and a generic message.
 */
package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Reads and binds an assistant-capable subject row's assistant thread id.
 *
 * `thread(subject)`: reads the subject row's persisted thread id; `null` means no binding yet.
 * `bind(subject, threadId)`: PATCHes the thread id back onto the subject row.
 */
class SubjectThreadsApi(val client: ApiClient) {

    /**
     * Trip responses nest the id under a trip field, so they decode through TripThreadRead, while
     * list responses decode flat as SubjectThreadRow.
     */
    suspend fun thread(householdId: String, subject: AssistantSubject): String? = when (subject) {
        is AssistantSubject.Trip -> {
            val (body, status) = client.fetchBody(
                subject.path(householdId), Method.GET, null, true, null, emptyMap(),
            )
            val read = try {
                client.json.decodeFromString<TripThreadRead>(body)
            } catch (e: SerializationException) {
                throw ApiError(status, "Something went wrong. Try again.")
            }
            read.trip.threadId
        }
        is AssistantSubject.ListOf -> {
            val (body, status) = client.fetchBody(
                subject.path(householdId), Method.GET, null, true, null, emptyMap(),
            )
            val row = try {
                client.json.decodeFromString<SubjectThreadRow>(body)
            } catch (e: SerializationException) {
                throw ApiError(status, "Something went wrong. Try again.")
            }
            row.threadId
        }
    }

    suspend fun bind(householdId: String, subject: AssistantSubject, threadId: String?): String? {
        val path = subject.path(householdId)
        val patch = SubjectThreadPatch(threadId)
        // Unlike the reads, this write passes an explicit standard timeout.
        val timeout = RequestTimeout.STANDARD
        val requestBody = client.json.encodeToString(patch)
        val (body, status) = client.fetchBody(
            path, Method.PATCH, requestBody, true, null, emptyMap(), timeout,
        )
        val row = try {
            client.json.decodeFromString<SubjectThreadRow>(body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
        // Returns the thread id from the server's response, not the argument.
        return row.threadId
    }
}
