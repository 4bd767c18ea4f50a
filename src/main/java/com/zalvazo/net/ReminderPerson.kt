package com.zalvazo.net

import kotlinx.serialization.Serializable

/** A person attached to a reminder; the name is optional. */
@Serializable
data class ReminderPerson(val personId: String, val name: String? = null)
