package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Which push services the host has configured.
 */
@Serializable
data class PushDelivery(
    val apnsConfigured: Boolean,
    val fcmConfigured: Boolean,
)
