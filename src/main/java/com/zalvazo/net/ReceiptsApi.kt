/*
 * Wraps the household receipts routes: each method builds a household-scoped path, calls
 * client.fetchBody, and decodes the body with client.json. The POST route sends an encoded
 * NewReceipt and passes an explicit RequestTimeout. A body that fails to decode becomes an
 * ApiError that carries the response status.
 */
package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString

/** The receipts routes. Every route takes the household's id. */
class ReceiptsApi(internal val client: ApiClient) {

    /** The household's receipts. */
    suspend fun receipts(householdId: String): ReceiptPage {
        // fetchBody's result is destructured into body text and status, and the status is used
        // only on the error path.
        val (body, status) = client.fetchBody(
            "/households/$householdId/receipts",
            Method.GET,
            null,
            true,
            null,
            emptyMap(),
        )
        return try {
            client.json.decodeFromString<ReceiptPage>(body)
        } catch (e: SerializationException) {
            // A decode failure is reported with the HTTP status and a generic message, not the
            // serialization error.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** One receipt in full. */
    suspend fun receipt(householdId: String, receiptId: String): Receipt {
        val (body, status) = client.fetchBody(
            "/households/$householdId/receipts/$receiptId",
            Method.GET,
            null,
            true,
            null,
            emptyMap(),
        )
        return try {
            client.json.decodeFromString<Receipt>(body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Add a receipt to a household and return the created receipt. */
    @Throws(ApiError::class)
    suspend fun add(householdId: String, receipt: NewReceipt): Receipt {
        // Unlike the GET routes, this call passes RequestTimeout.STANDARD as a seventh argument.
        val (body, status) = client.fetchBody(
            "/households/$householdId/receipts",
            Method.POST,
            client.json.encodeToString(receipt),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<Receipt>(body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }
}
