package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject

/**
 * Per-person ("what we know") endpoints of a household.
 *
 * Every response body is decoded with the client's JSON; a body that cannot be decoded
 * is reported as an [ApiError] carrying the response status.
 */
class PersonFactsApi(private val client: ApiClient) {
    /** List a person's facts. */
    suspend fun facts(householdId: String, personId: String): List<PersonFact> {
        val (body, status) =
            client.fetchBody(
                "/households/$householdId/people/$personId/facts",
                Method.GET,
                null,
                true,
                null,
                emptyMap(),
            )
        return try {
            // The target type is taken from the return type, List<PersonFact>, so a reply that is
            // a single object rather than an array fails here.
            client.json.decodeFromString(body)
        } catch (e: SerializationException) {
            // Only decoding failures are turned into ApiError here; anything thrown by fetchBody
            // passes through unchanged.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Label a new fact to this person. */
    suspend fun remember(
        householdId: String,
        personId: String,
        body: String,
    ): PersonFact {
        // Unlike the other calls, this one passes RequestTimeout.STANDARD explicitly.
        val (raw, status) =
            client.fetchBody(
                "/households/$householdId/people/$personId/facts",
                Method.POST,
                client.json.encodeToString(NewFact(body)),
                true,
                null,
                emptyMap(),
                RequestTimeout.STANDARD,
            )
        return try {
            client.json.decodeFromString(raw)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Forget one of this person's facts. */
    suspend fun remove(
        householdId: String,
        personId: String,
        factId: String,
    ) {
        val (raw, status) =
            client.fetchBody(
                "/households/$householdId/people/$personId/facts/$factId/remove",
                Method.POST,
                null,
                true,
                null,
                emptyMap(),
            )
        try {
            // The parsed object is thrown away. Decoding only checks that the reply is a JSON
            // object, so an array, a bare value or an empty body becomes an ApiError even when the
            // request itself went through.
            client.json.decodeFromString<JsonObject>(raw)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** The household people roster. */
    suspend fun people(householdId: String): List<HouseholdPerson> {
        val (body, status) =
            client.fetchBody(
                "/households/$householdId/people",
                Method.GET,
                null,
                true,
                null,
                emptyMap(),
            )
        return try {
            client.json.decodeFromString(body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Facts that are not attached to any person on the roster. */
    suspend fun others(householdId: String): List<PersonFact> {
        val (body, status) =
            client.fetchBody(
                "/households/$householdId/people/facts/unattached",
                Method.GET,
                null,
                true,
                null,
                emptyMap(),
            )
        return try {
            client.json.decodeFromString(body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Forget an unattached fact — the counterpart to [remove] for [others]. */
    @Throws(ApiError::class)
    suspend fun removeOther(
        householdId: String,
        factId: String,
    ) {
        // This path has no person segment: an unattached fact is addressed by household and fact
        // id only.
        val (raw, status) =
            client.fetchBody(
                "/households/$householdId/people/facts/$factId/remove",
                Method.POST,
                null,
                true,
                null,
                emptyMap(),
            )
        try {
            // Same check as in remove: only a JSON object body counts as success.
            client.json.decodeFromString<JsonObject>(raw)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    companion object {
        /** Capability name for remembering facts about people. */
        const val REMEMBER_CAPABILITY = "people.remember"
    }
}
