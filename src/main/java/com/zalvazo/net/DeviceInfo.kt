/*
 * Serializable device description whose label may be absent and then is null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(val platform: String, val label: String? = null)
