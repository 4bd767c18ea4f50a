package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Optional caregiving / pet awareness for stays. */
@Serializable
data class StayNeeds(
    val minors: Int = 0,
    val pets: List<String> = emptyList(),
)
