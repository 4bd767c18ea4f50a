/*
 * Maps string keys to booleans; an absent map decodes as empty.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class FeatureSet(
    val features: Map<String, Boolean> = emptyMap(),
)
