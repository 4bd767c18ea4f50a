/*
 * Holds one calendar event as a serializable record, whose optional fields fall back to null,
 * false or an empty attendee list.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, householdId, calendarId, title and startsAt are present, because they
 * have no defaults.
 */
@Serializable
data class CalendarEvent(
    val id: String,
    val householdId: String,
    val ownedByUs: Boolean = false,
    val ownerHousehold: String? = null,
    val calendarId: String,
    val title: String,
    val startsAt: String,
    val endsAt: String? = null,
    val allDay: Boolean = false,
    val location: String? = null,
    val notes: String? = null,
    val attendees: List<EventAttendee> = emptyList(),
)
