/*
 * Serializable holder whose label defaults to null when absent from input.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class MintFeedToken(
    val label: String? = null,
)
