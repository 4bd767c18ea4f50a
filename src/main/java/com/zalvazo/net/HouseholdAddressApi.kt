/*
 * Reads and replaces a household's address over HTTP through the shared client, decoding each
 * response body as a HouseholdAddressPage with that client's JSON settings and turning decode
 * failures into an ApiError carrying the response status.
 */
package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString

class HouseholdAddressApi(private val client: ApiClient) {

    // GET /households/{id}/places
    suspend fun read(home: String): HouseholdAddressPage {
        // The status is kept only so a decode failure can report it.
        val (text, status) = client.fetchBody(
            "/households/$home/places",
            Method.GET,
            null,
            true,
            null,
            emptyMap(),
        )
        // Only a SerializationException is rewrapped; other exceptions reach the caller unchanged.
        return try {
            client.json.decodeFromString<HouseholdAddressPage>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    // PUT /households/{id}/places/household with the address as the JSON body.
    suspend fun save(home: String, address: HouseholdAddress): HouseholdAddressPage {
        // Unlike read, this passes RequestTimeout.STANDARD explicitly.
        val (text, status) = client.fetchBody(
            "/households/$home/places/household",
            Method.PUT,
            client.json.encodeToString(address),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<HouseholdAddressPage>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }
}
