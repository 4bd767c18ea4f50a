/*
 * Serializable body pairing a refresh token with a device identifier.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String,
    val deviceId: String,
)
