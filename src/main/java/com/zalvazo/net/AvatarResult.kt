/*
 * Serializable pairing of a person id with an optional avatar, null by default.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class AvatarResult(
    val personId: String,
    val avatar: Avatar? = null,
)
