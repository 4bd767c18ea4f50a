/*
 * Serializable page of Trip values; an absent trips field decodes as an empty list.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class TripPage(val trips: List<Trip> = emptyList())
