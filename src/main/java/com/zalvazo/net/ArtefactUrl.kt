/*
 * A kotlinx-serializable value of five strings: attachment and asset ids, name, expiry time and
 * URL.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class ArtefactUrl(
    val attachmentId: String,
    val assetId: String,
    val name: String,
    val expiresAt: String,
    val url: String,
)
