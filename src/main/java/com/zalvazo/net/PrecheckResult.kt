/*
 * Holds an upload precheck result as a serializable record; the outcome string selects which
 * optional fields apply, and three derived flags classify it.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Only outcome lacks a default, so decoding fails without it while the other fields may be absent.
 */
@Serializable
data class PrecheckResult(
    val outcome: String,
    val assetId: String? = null,
    val reason: String? = null,
    val sessionId: String? = null,
    val objectKey: String? = null,
    val expiresAt: String? = null,
    val multipart: Boolean = false,
    val partSizeBytes: Long? = null,
    val url: String? = null,
    val parts: List<UploadPart> = emptyList(),
    val browseObjectKey: String? = null,
    val browseUrl: String? = null,
    val contentType: String? = null,
) {
    /**
     * These are exact, case-sensitive matches, so any other outcome string leaves all three flags
     * false.
     */
    val isUploadRequired: Boolean get() = outcome == "upload_required"
    val isAlreadyBackedUp: Boolean get() = outcome == "already_backed_up"
    val isDeclined: Boolean get() = outcome == "declined"
}
