/*
 * Serializable value holding a trip's title, start, end and time zone, all as plain strings.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class NewTrip(
    val title: String,
    val startsOn: String,
    val endsOn: String,
    val timeZone: String,
)
