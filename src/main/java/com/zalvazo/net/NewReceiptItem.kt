/*
 * Serializable receipt line with a required description, plus an optional quantity and an optional
 * amount in cents.
 */
package com.zalvazo.net

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Because of EncodeDefault, unset optional fields are still written out, as explicit nulls.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class NewReceiptItem(
    val description: String,
    @EncodeDefault val quantity: String? = null,
    @EncodeDefault val amountCents: Long? = null,
)
