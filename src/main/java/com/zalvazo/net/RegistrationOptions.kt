package com.zalvazo.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Registration options identified by a challenge id.
 *
 * The `options` field is kept as-is (`JsonObject`) rather than deserialized field by field.
 */
@Serializable
data class RegistrationOptions(
    val challengeId: String,
    val options: JsonObject,
)
