/*
 * Turns a push notification's string data map into a typed destination: a chat thread, a subthread
 * under a parent thread, or a reminder item. The companion's from reads "kind" first, then the ids
 * that kind needs, and returns null when a required id is missing or blank.
 */
package com.zalvazo.notifications

/**
 * Where a push should take the user, read from the push data payload.
 */
public sealed interface PushRoute {
    public data class Thread(
        val householdId: String?,
        val threadId: String,
        val messageId: String?,
    ) : PushRoute

    public data class Subthread(
        val householdId: String?,
        val threadId: String,
        val parentThreadId: String,
        val messageId: String?,
    ) : PushRoute

    public data class Reminder(
        val householdId: String,
        val listId: String,
        val itemId: String,
        val alertId: String?,
    ) : PushRoute

    public companion object {
        /**
         * Parse a push data map into a route; null for an unknown
         * kind or a payload missing ids it needs. Blank values count
         * as absent.
         */
        public fun from(data: Map<String, String>): PushRoute? {
            // Values are trimmed and empty results dropped, so "  " counts as absent and fails a
            // required id just like a missing key.
            fun string(key: String): String? = data[key]?.trim()?.takeIf { it.isNotEmpty() }
            // A missing kind or any kind other than these two yields null; reminders require
            // household, list and item ids.
            return when (string("kind")) {
                "new_message" -> {
                    // For messages only thread_id is required; household_id and message_id may
                    // stay null.
                    val threadId = string("thread_id") ?: return null
                    val parentThreadId = string("parent_thread_id")
                    // A non-blank parent_thread_id selects Subthread. For example,
                    // kind=new_message, thread_id=t2, parent_thread_id=t1 gives
                    // Subthread(threadId=t2, parentThreadId=t1).
                    if (parentThreadId != null) {
                        Subthread(
                            householdId = string("household_id"),
                            threadId = threadId, parentThreadId = parentThreadId,
                            messageId = string("message_id"),
                        )
                    } else {
                        Thread(
                            householdId = string("household_id"),
                            threadId = threadId,
                            messageId = string("message_id"),
                        )
                    }
                }
                "reminder" -> Reminder(
                    householdId = string("household_id") ?: return null,
                    listId = string("list_id") ?: return null,
                    itemId = string("item_id") ?: return null,
                    alertId = string("alert_id"),
                )
                else -> null
            }
        }
    }
}
