/*
 * Serializable pair of a challenge id and its options as raw JSON.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AssertionOptions(val challengeId: String, val options: JsonObject)
