package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A contact photo reference: the stored [assetId] and the [url] it is downloaded from.
 */
@Serializable
data class Avatar(
    val assetId: String,
    val url: String
) {
    // Leaves out [url].
    override fun toString(): String = "Avatar(assetId=$assetId)"
}
