/*
 * Serializable payload holding a list of amenity strings.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class AmenitiesPut(
    val amenities: List<String>,
)
