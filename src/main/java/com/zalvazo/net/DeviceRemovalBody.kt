/*
 * Serializable pair of device id and local identifier strings, both required.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceRemovalBody(
    val deviceId: String,
    val localIdentifier: String,
)
