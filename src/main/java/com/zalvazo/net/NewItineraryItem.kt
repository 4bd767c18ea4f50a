/*
 * Serializable data holding a required title; kind, dates, times, place and notes are optional and
 * default to null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class NewItineraryItem(
    val title: String,
    val kind: String? = null,
    val onDate: String? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val place: String? = null,
    val notes: String? = null,
)
