/*
 * Serializable stop record; notes, onDate and detourMinutes default to null, so decoded input may
 * omit them.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class TripStop(
    val id: String,
    val position: Int,
    val isOptional: Boolean,
    val notes: String? = null,
    val onDate: String? = null,
    val detourMinutes: Int? = null,
    val place: TripPlace,
)
