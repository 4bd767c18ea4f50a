package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Model configuration.
 *
 * `endpointUrl`, `model`, and `apiKey` must all be present.
 */
@Serializable
data class ModelConfiguration(
    val endpointUrl: String,
    val model: String,
    val apiKey: String,
)
