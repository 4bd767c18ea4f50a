package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A place on a trip. Only id and name are required; a place without
 * coordinates has no map location yet.
 */
@Serializable
data class TripPlace(
    val id: String,
    val name: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val amenities: List<String>? = null,
)
