package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject

/**
 * Typed calls to the per-person record-sharing endpoints. A thin wrapper over the shared
 * [ApiClient] transport; every call is authenticated.
 */
class RecordGrantsApi(private val client: ApiClient) {
    /** GET the people who can see [subject]'s record. */
    suspend fun grantees(householdId: String, subject: String): List<RecordGrantee> {
        val path = "/households/$householdId/persons/$subject/record-grants"
        val (body, status) = client.fetchBody(path, Method.GET, null, authenticated = true, null, emptyMap())
        return try {
            // A response without a "grantees" field yields an empty list rather than a failure.
            client.json.decodeFromString(RecordGrantees.serializer(), body).grantees
        } catch (e: SerializationException) {
            // The body is dropped; callers see the response status with a generic message.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** PUT a grant of [subject]'s record to [grantee]. */
    suspend fun grant(householdId: String, subject: String, grantee: String) {
        val path = "/households/$householdId/persons/$subject/record-grants"
        val body = client.json.encodeToString(
            GrantRecordAccess.serializer(),
            GrantRecordAccess(grantee),
        )
        // Only grant passes an explicit timeout.
        val (text, status) = client.fetchBody(
            path, Method.PUT, body, authenticated = true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        try {
            // The response is only checked to be a JSON object.
            client.json.decodeFromString(JsonObject.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** DELETE the grant of [subject]'s record to [grantee]. */
    suspend fun revoke(householdId: String, subject: String, grantee: String) {
        // The grantee is named in the path here, while grant sends it in the request body to the
        // collection path.
        val path = "/households/$householdId/persons/$subject/record-grants/$grantee"
        val (text, status) = client.fetchBody(path, Method.DELETE, null, authenticated = true, null, emptyMap())
        try {
            // Only a JSON object passes; its contents are ignored, so an empty body or a JSON
            // array raises ApiError.
            client.json.decodeFromString(JsonObject.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }
}
