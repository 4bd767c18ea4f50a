/*
 * Holds one stay of a trip, with its dates, night count, place and optional booking details, for
 * kotlinx serialization.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from decoded input; every other field must be present.
 */
@Serializable
data class TripStay(
    val id: String,
    val checkIn: String,
    val checkOut: String,
    val nights: Int,
    val bookingRef: String? = null,
    val notes: String? = null,
    val place: TripPlace,
    val needs: StayNeeds? = null,
)
