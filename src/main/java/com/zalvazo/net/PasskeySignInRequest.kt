package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Assertion to sign in with.
 */
@Serializable
internal data class PasskeySignInRequest(
    val challengeId: String,
    val credential: String,
    val device: DeviceInfo
)
