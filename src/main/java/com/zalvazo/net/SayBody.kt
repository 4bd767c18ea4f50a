package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Only body, clientId and attachmentAssetIds are required; missing optional fields decode as null.
 */
@Serializable data class SayBody(
    val body: String,
    val clientId: String,
    val attachmentAssetIds: List<String>,
    val visionDraft: kotlinx.serialization.json.JsonObject? = null,
    val embed: MessageEmbed? = null,
    // Id of the message being replied to; null for a plain message.
    val replyTo: String? = null,
)
