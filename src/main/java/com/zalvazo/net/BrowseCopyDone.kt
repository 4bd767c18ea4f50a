/*
 * Serializable record of an asset id with its derivative state held as a string.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
internal data class BrowseCopyDone(
    val assetId: String,
    val derivativeState: String,
)
