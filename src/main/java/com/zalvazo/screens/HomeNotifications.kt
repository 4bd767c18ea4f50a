package com.zalvazo.screens

import com.zalvazo.net.Household
import com.zalvazo.net.Reminder

/**
 * Everything one Home's feed card needs: the unread count and the reminders,
 * plus whether a reminder may be added.
 */
internal data class HomeNotifications(
    val home: Household,
    /** null when the unread count is unknown. */
    val unread: Int?,
    val reminders: List<Reminder>?,
    /** Whether a reminder may be added. */
    val mayWrite: Boolean,
)
