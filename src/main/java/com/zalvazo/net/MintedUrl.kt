package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Serialization still writes url; only the string form leaves it out.
 */
@Serializable
data class MintedUrl(
    val assetId: String,
    val variant: String,
    val expiresAt: String,
    val url: String,
) {
    // The url itself is left out of the string form.
    override fun toString(): String =
        "MintedUrl(assetId=$assetId, variant=$variant, expiresAt=$expiresAt)"
}
