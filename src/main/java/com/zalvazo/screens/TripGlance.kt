package com.zalvazo.screens

import com.zalvazo.net.Trip

// The at-a-glance state of one trip on a list row.

sealed interface TripGlance {
    data class Next(val trip: Trip) : TripGlance

    /**
     * The alternative to Next when a row has no trip to show.
     */
    data object None : TripGlance
}
