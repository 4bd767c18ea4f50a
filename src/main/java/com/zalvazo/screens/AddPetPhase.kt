package com.zalvazo.screens

import com.zalvazo.net.TripPet

/**
 * The Add-pet sheet's load phase. The picker is populated from the pets that could be added, so
 * it models the load outcomes plus the in-flight submit.
 */
internal sealed interface AddPetPhase {
    /**
     * A fixed tag per phase. Two Populated or Error values share a tag even when their pets or
     * message differ.
     */
    val name: String

    /** Fetching the pets. */
    data object Loading : AddPetPhase {
        override val name = "loading"
    }

    /** The pets loaded. */
    data class Populated(val pets: List<TripPet>) : AddPetPhase {
        override val name = "populated"
    }

    /** The fetch failed. */
    data class Error(val message: String) : AddPetPhase {
        override val name = "error"
    }

    /** Adding the pet to the trip. */
    data object Submitting : AddPetPhase {
        override val name = "submitting"
    }
}
