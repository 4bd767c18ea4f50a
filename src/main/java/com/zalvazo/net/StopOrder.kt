package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Ordered list of stop ids. */
@Serializable
data class StopOrder(
    val stopIds: List<String>,
)
