/*
 * Serializable wrapper that holds one page of reminders in its items list.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable data class RemindersPage(val items: List<Reminder>)
