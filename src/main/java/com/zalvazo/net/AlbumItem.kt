/*
 * Holds one serializable album entry as decoded from the network, with computed flags that
 * classify it by kind, MIME type and derivative state. asLibraryAsset copies the identity, media
 * and understanding fields into a LibraryAsset but does not pass takenAt, day, the backup and
 * device details, browse size or thumbUrl.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/** One item of the album. */
@Serializable
data class AlbumItem(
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
    val derivativeState: String = "none",
    /** Per-item understanding state. */
    val understoodState: String? = null,
    val understoodBy: String? = null,
    val takenAt: String,
    val day: String,
    val backedUpAt: String,
    val backedUpBy: AlbumPerson? = null,
    val device: AlbumDevice? = null,
    val browseWidth: Int? = null,
    val browseHeight: Int? = null,
    val thumbUrl: String? = null,
) {
    /**
     * Exact, case-sensitive match, so a kind of "VIDEO" yields false.
     */
    val isVideo: Boolean get() = kind == "video"
    /**
     * Lowercasing makes "IMAGE/GIF" count, but a value with parameters appended would not match.
     */
    val isGif: Boolean get() = mimeType.lowercase() == "image/gif"
    /**
     * Only the exact state "ready" counts, so the default "none" yields false.
     */
    val hasBrowseCopy: Boolean get() = derivativeState == "ready"

    /**
     * Prints only id, kind and day, keeping hashes, URLs and the other fields out of logs.
     */
    override fun toString(): String = "AlbumItem(id=$id, kind=$kind, day=$day)"

    /** Bridge onto the LibraryAsset shape. */
    fun asLibraryAsset(): LibraryAsset = LibraryAsset(
        id = id, contentHash = contentHash, kind = kind, mimeType = mimeType,
        byteSize = byteSize, capturedAt = capturedAt,
        capturedUtcOffsetMinutes = capturedUtcOffsetMinutes,
        width = width, height = height, durationMs = durationMs,
        derivativeState = derivativeState, understoodState = understoodState,
        understoodBy = understoodBy,
    )
}
