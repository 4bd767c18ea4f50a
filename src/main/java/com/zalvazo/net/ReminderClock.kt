package com.zalvazo.net

import kotlinx.serialization.Serializable

// --- Reminders ---

/** A clock described by its time zone. */
@Serializable
data class ReminderClock(val timezone: String)
