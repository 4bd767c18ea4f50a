package com.zalvazo.photos

/** One photo or video on the device, without its bytes. */
data class DeviceAsset(
    val id: String,
    val albumId: String,
    val kind: String, // "image" | "video"
    val mimeType: String,
    val byteSize: Long,
    val capturedAt: Long?,
    val width: Int?,
    val height: Int?,
    val durationMs: Long?,
    /** What the picker shows under the thumbnail - the album it came from. */
    val label: String,
)
