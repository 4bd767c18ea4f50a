package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Body of the sign-out call: the device whose session ends. */
@Serializable
data class SignOutRequest(val deviceId: String)
