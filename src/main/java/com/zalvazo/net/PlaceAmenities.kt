package com.zalvazo.net

import kotlinx.serialization.Serializable

/** The amenities for one place. */
@Serializable
data class PlaceAmenities(
    val placeId: String,
    val amenities: List<String> = emptyList(),
)
