package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Per-asset metadata record. Optional fields default to null; `target`
 * defaults to "original".
 */
@Serializable
data class AssetSubmission(
    val contentHash: String,
    val byteSize: Long,
    val mimeType: String,
    val kind: String,

    val capturedAt: String? = null,
    val capturedUtcOffsetMinutes: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,

    val cameraMake: String? = null,
    val cameraModel: String? = null,

    val gpsLatitude: Double? = null,
    val gpsLongitude: Double? = null,

    val deviceId: String? = null,

    val localIdentifier: String? = null,

    val originalFilename: String? = null,

    val target: String = "original",

    val componentRole: String? = null,
    val componentOfHash: String? = null,
    val browseByteSize: Long? = null,
    val browseWidth: Int? = null,
    val browseHeight: Int? = null,
    val contentType: String? = null,
)
