package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, listId or body is missing; any other field may be absent and takes its
 * default. The dueAt and nextOccurrenceAt times stay unparsed strings here.
 */
@Serializable
data class Reminder(
    val id: String,
    val listId: String,
    val listTitle: String? = null,
    val body: String,
    val dueAt: String? = null,
    // For a recurring reminder, the next occurrence; null when there is none.
    val nextOccurrenceAt: String? = null,
    // Repeat cadence; null when none is set.
    val recurrence: ReminderRecurrence? = null,
    // Who is alerted when it fires; defaults to the reminder's subscribers.
    val audience: AlertAudience = AlertAudience("subscribers"),
    // Optional display text describing who hears this reminder.
    val audienceLabel: String? = null,
    // People subscribed to this reminder.
    val subscribers: List<ReminderPerson> = emptyList(),
    // Whether the caller currently receives this reminder's notifications.
    val subscribed: Boolean = false,
    // Let this reminder's alert punch through the recipient's quiet hours.
    val bypassQuietHours: Boolean = false,
    val checked: Boolean = false,
    val mayEdit: Boolean = false,
    val mayAddress: Boolean = false,
)
