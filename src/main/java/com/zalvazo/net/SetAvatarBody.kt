/*
 * A serializable body that carries a single non-null assetId string.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class SetAvatarBody(
    val assetId: String,
)
