package com.zalvazo.photos

import kotlinx.serialization.Serializable

/**
 * One item's row in the ledger.
 */
@Serializable
data class LedgerEntry(
    val contentHash: String,
    val householdId: String,
    val localIdentifier: String,
    val label: String,
    val kind: String,
    val mimeType: String,
    val byteSize: Long,
    val capturedAt: Long? = null,
    val assetId: String? = null,
    val stored: StoredState = StoredState.WAITING,
    val reason: String? = null,
    val onThisDevice: Boolean = true,
) {
    /** True once the content has been stored or was already held. */
    val isBackedUp: Boolean
        get() = stored == StoredState.STORED || stored == StoredState.ALREADY_HELD
}
