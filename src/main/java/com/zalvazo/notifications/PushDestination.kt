package com.zalvazo.notifications

import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.ListItem

/** What a push points at. */
sealed interface PushDestination {
    /**
     * messageId is nullable, so a thread push need not name a message.
     */
    data class Thread(
        val household: Household,
        val thread: ChatThreadSummary,
        val messageId: String?,
    ) : PushDestination

    /**
     * Carries the parent thread alongside the subthread itself.
     */
    data class Subthread(
        val household: Household,
        val parent: ChatThreadSummary,
        val thread: ChatThreadSummary,
        val messageId: String?,
    ) : PushDestination

    data class Reminder(val household: Household, val item: ListItem) : PushDestination

    /** The target is no longer available. */
    data object Gone : PushDestination

    /** The target could not be opened. */
    data object Failed : PushDestination
}
