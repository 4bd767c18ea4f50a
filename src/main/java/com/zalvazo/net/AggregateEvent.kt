package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * One calendar event in the cross-house aggregate, attributed to its
 * household. Fields with defaults may be absent when decoding.
 */
@Serializable
data class AggregateEvent(
    val id: String,
    val householdId: String,
    val household: String,
    val ownerHousehold: String? = null,
    val shared: Boolean = false,
    val title: String,
    val startsAt: String,
    val endsAt: String? = null,
    val allDay: Boolean = false,
    val location: String? = null,
    val canWrite: Boolean = false,
)
