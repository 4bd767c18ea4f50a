package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A finalized Asset: its id, state, content hash and size in bytes.
 */
@Serializable
data class FinalizedAsset(
    val assetId: String,
    val state: String,
    val contentHash: String,
    val byteSize: Long,
)
