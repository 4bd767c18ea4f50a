package com.zalvazo.screens

import com.zalvazo.net.Trip

/** The Trips page's six states. */
sealed interface TripsState {
    /**
     * A stable lowercase tag per state; Error and Populated keep one tag whatever they carry.
     */
    val name: String

    /** Not yet fetched. */
    data object Loading : TripsState {
        override val name = "loading"
    }

    /** No trips for this household yet. */
    data object Empty : TripsState {
        override val name = "empty"
    }

    /** The host has no trips route. */
    data object Unavailable : TripsState {
        override val name = "unavailable"
    }

    /** The host refused the request. */
    data object Refused : TripsState {
        override val name = "refused"
    }

    /** The host is there but the trips could not be listed. */
    data class Error(val message: String) : TripsState {
        override val name = "error"
    }

    /**
     * The view model gives an empty list as Empty, so Populated always holds at least one trip.
     */
    data class Populated(val trips: List<Trip>) : TripsState {
        override val name = "populated"
    }
}
