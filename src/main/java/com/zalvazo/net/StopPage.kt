/*
 * Wraps trip stops for serialization; an absent stops field decodes as an empty list.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class StopPage(val stops: List<TripStop> = emptyList())
