package com.zalvazo.net

import kotlinx.serialization.Serializable

/** A household's receipts with their count and total; the summary may be absent. */
@Serializable
data class ReceiptPage(
    val receipts: List<Receipt> = emptyList(),
    val summary: ReceiptSummary? = null,
)
