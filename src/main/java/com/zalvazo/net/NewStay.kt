/*
 * Serializable stay record that keeps its check-in and check-out dates as plain strings.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class NewStay(val place: String, val checkIn: String, val checkOut: String,
                   val bookingRef: String? = null, val notes: String? = null)
