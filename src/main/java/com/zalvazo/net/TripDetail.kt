/*
 * Bundles one trip with its related collections into a single kotlinx-serializable value.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Only trip is required; missing lists decode as empty and a missing party decodes as null.
 */
@Serializable
data class TripDetail(
    val trip: Trip,
    val who: List<TripParticipant> = emptyList(),
    val itinerary: List<ItineraryItem> = emptyList(),
    val stops: List<TripStop> = emptyList(),
    val stays: List<TripStay> = emptyList(),
    val pets: List<TripPet> = emptyList(),
    val party: TripParty? = null,
    val lists: List<TripList> = emptyList(),
)
