/*
 * Wraps a page of trip lists; a missing lists field decodes as empty.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class TripListPage(
    val lists: List<TripList> = emptyList(),
)
