/*
 * A serializable payload of email, password and device; DeviceInfo must also be serializable for
 * this class to compile.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class SignInRequest(
    val email: String,
    val password: String,
    val device: DeviceInfo,
)
