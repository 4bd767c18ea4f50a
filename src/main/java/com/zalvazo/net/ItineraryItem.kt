package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * One item of a trip's itinerary. Only id and title are required; date
 * strings are kept as they arrive.
 */
@Serializable
data class ItineraryItem(
    val id: String,
    val title: String,
    val kind: String? = null,
    val onDate: String? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val place: TripPlace? = null,
    val notes: String? = null,
)
