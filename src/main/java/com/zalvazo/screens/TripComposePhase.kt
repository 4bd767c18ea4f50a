/*
 * The submission state of the trip compose flow: idle, a request in flight, or a failure that
 * carries its message.
 */
package com.zalvazo.screens

sealed interface TripComposePhase {
    val name: String
    data object Idle : TripComposePhase { override val name = "idle" }
    data object Submitting : TripComposePhase { override val name = "submitting" }
    data class Error(val message: String) : TripComposePhase { override val name = "error" }
}
