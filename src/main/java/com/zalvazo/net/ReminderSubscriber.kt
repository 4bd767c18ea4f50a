/*
 * Serializable subscriber: a person id plus an optional name, null when absent.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable data class ReminderSubscriber(val personId: String, val name: String? = null)
