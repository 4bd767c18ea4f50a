package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Pet reference on a trip.
 */
@Serializable
data class TripPet(
    val id: String,
    val name: String,
    val species: String,
)
