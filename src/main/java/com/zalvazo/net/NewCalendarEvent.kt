package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Body of a new calendar event; times are ISO-8601 strings. */
@Serializable
data class NewCalendarEvent(
    val title: String,
    val startsAt: String,
    val endsAt: String?,
    val allDay: Boolean,
    val location: String?,
    val notes: String?,
    val attendees: List<EventAttendeeInput>,
)
