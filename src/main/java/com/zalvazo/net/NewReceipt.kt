package com.zalvazo.net

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Every field is always written, even when it still holds its default value.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class NewReceipt(
    @EncodeDefault val merchant: String? = null,
    @EncodeDefault val totalCents: Long? = null,
    @EncodeDefault val currency: String = "USD",
    @EncodeDefault val purchasedAt: String? = null,
    @EncodeDefault val note: String? = null,
    @EncodeDefault val assetId: String? = null,
    @EncodeDefault val items: List<NewReceiptItem> = emptyList(),
)
