package com.zalvazo.net

import kotlinx.serialization.Serializable

/** One line of a receipt; the quantity and amount may be absent. */
@Serializable
data class ReceiptItem(
    val description: String,
    val quantity: String? = null,
    val amountCents: Long? = null,
)
