/*
 * Serializable alert audience: a kind string plus an optional id, null when absent.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class AlertAudience(
    val kind: String,
    val id: String? = null,
)
