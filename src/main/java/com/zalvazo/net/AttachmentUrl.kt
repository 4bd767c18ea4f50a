package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Download URL for an attachment, valid until [expiresAt].
 * ([byteSize] is a Long.)
 */
@Serializable
data class AttachmentUrl(
    val attachmentId: String,
    val assetId: String,
    val kind: String,
    val mimeType: String,
    val byteSize: Long,
    val expiresAt: String,
    val url: String
)
