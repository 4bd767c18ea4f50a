package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Renaming a property changes its serialized key and the encoded form.
 */
@Serializable
/** Access and refresh token together with the device id. */
data class TokenPair(
    val accessToken: String,
    val refreshToken: String,
    val deviceId: String,
)
