package com.zalvazo.photos

import kotlinx.serialization.Serializable

/**
 * One asset the household holds, keyed by its content hash.
 */
@Serializable
data class LedgerEntry(
    val contentHash: String,
    val householdId: String,
    val localIdentifier: String,
    val capturedAt: Long? = null,
    val byteCount: Long? = null,
    val backedUpAt: Long,
    val envelopeId: String,
)
