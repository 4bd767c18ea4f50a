package com.zalvazo.screens

/**
 * The device's view of the storage and model destinations.
 *
 * [Hidden] is used when the server refuses the settings with a 403: the rungs
 * are simply not drawn.
 */
sealed interface DestinationsState {
    /**
     * A fixed tag per state; an Error's tag never carries its message.
     */
    val name: String

    data class Error(val message: String) : DestinationsState {
        override val name: String get() = "error"
    }

    /**
     * Unlike Error, a refusal shows no message at all.
     */
    data object Hidden : DestinationsState {
        override val name: String get() = "hidden"
    }

    data object Loading : DestinationsState {
        override val name: String get() = "loading"
    }

    data class Populated(
        val storage: DestinationState,
        val model: DestinationState,
    ) : DestinationsState {
        override val name: String get() = "populated"
    }
}
