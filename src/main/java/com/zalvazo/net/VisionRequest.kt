package com.zalvazo.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Request body sent for vision analysis. */
@Serializable
internal data class VisionRequest(
    val imageBase64: String,
    val mimeType: String,
    val previousDraft: JsonObject?,
)
