/*
 * A kotlinx-serializable record of one library asset whose defaulted fields may be absent from
 * input, with a derived flag for whether a browse copy exists.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class LibraryAsset(
    val id: String,
    val contentHash: String,
    val kind: String,
    val mimeType: String,
    val byteSize: Long,
    val capturedAt: String? = null,
    val capturedUtcOffsetMinutes: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    /** State of the browse copy; "ready" once one is available. */
    val derivativeState: String = "none",
    val understoodState: String? = null,
    val understoodBy: String? = null,
) {
    /**
     * True only for the exact string "ready", so the default "none" or any other state reads as
     * false.
     */
    val hasBrowseCopy: Boolean get() = derivativeState == "ready"
}
