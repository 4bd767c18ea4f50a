/*
 * Serializable body pairing a device id with an untyped JSON draft and optional frame count.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class DeviceReadBody(
    val deviceId: String,
    val draft: JsonObject,
    val frameCount: Int? = null,
)
