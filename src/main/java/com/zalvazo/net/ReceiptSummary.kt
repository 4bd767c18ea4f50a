package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Receipt count and total, in cents. */
@Serializable
data class ReceiptSummary(val count: Int, val totalCents: Long)
