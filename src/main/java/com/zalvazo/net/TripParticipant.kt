/*
 * Serializable trip participant; personId and isMinor default to null when absent, while id, name
 * and isGuest are required.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class TripParticipant(
    val id: String,
    val personId: String? = null,
    val name: String,
    val isGuest: Boolean,
    val isMinor: Boolean? = null,
)
