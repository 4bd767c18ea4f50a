package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Party composition on a trip: number of minors and the pets along.
 */
@Serializable
data class TripParty(
    val minors: Int = 0,
    val pets: List<String> = emptyList(),
)
