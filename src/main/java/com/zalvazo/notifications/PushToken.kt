package com.zalvazo.notifications

import kotlinx.serialization.Serializable

/** A device's push token and the platform it belongs to. */
@Serializable
data class PushToken(
    val token: String,
    val platform: String,
)
