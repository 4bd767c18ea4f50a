/*
 * Serializable set of notification switches with optional quiet-hours strings; showMessagePreviews
 * defaults to null, so input without that field still decodes.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPreferences(
    val enabled: Boolean,
    val newMessage: Boolean,
    val invite: Boolean,
    val reminders: Boolean,
    val quietHoursStart: String?,
    val quietHoursEnd: String?,
    /** Master show/hide toggle for push preview bodies. */
    val showMessagePreviews: Boolean? = null,
)
