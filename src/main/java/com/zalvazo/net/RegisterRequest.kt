/*
 * Serializable registration body holding credentials, display name and device details.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val displayName: String,
    val device: DeviceInfo,
    val key: String? = null,
    val distributionPassword: String? = null,
    val acceptedVersions: List<String> = emptyList(),
)
