/*
 * Holds one receipt for kotlinx serialization; decoding needs only id and currency, and any
 * missing field falls back to null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * The total is a Long count of cents; its currency is the separate required field.
 */
@Serializable
data class Receipt(
    val id: String,
    val addedByPersonId: String? = null,
    val merchant: String? = null,
    val totalCents: Long? = null,
    val currency: String,
    val purchasedAt: String? = null,
    val note: String? = null,
    val assetId: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val items: List<ReceiptItem>? = null,
)
