package com.zalvazo.screens

import com.zalvazo.net.AlertAudience
import com.zalvazo.net.Reminder
import com.zalvazo.net.ReminderRecurrence
import com.zalvazo.net.ReminderUpdate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * One reminder being edited, in whatever state the sheet last held it.
 *
 * Fields hold the sheet's text and selections; [recurrence] and [update] turn
 * them back into the server's model.
 */
data class ReminderDraft(
    val hasDue: Boolean,
    val due: ZonedDateTime,
    /** The due time as the server last sent it; sent back unchanged unless the
     *  due time was edited. */
    val originalDue: String?,
    val dueChanged: Boolean = false,
    val frequency: String,
    val interval: String,
    val weekdays: Set<Int>,
    val monthDay: String,
    val until: String,
    val count: String,
    val audience: Audience,
    val group: String,
    val people: Set<String>,
    val bypass: Boolean,
) {
    enum class Audience { ME, PEOPLE, GROUP, HOUSEHOLD }

    /**
     * Null without a due date or frequency, so a recurrence is never sent without a due time. An
     * unparseable interval becomes 0 here; ReminderRecurrence.valid decides whether that is
     * accepted.
     */
    val recurrence: ReminderRecurrence?
        get() = if (!hasDue || frequency.isEmpty()) {
            null
        } else {
            ReminderRecurrence(
                frequency = frequency,
                interval = interval.toIntOrNull() ?: 0,
                weekdays = if (frequency == "weekly") weekdays.sorted() else emptyList(),
                monthDay = if (frequency == "monthly") monthDay.toIntOrNull() else null,
                until = until.ifEmpty { null },
                count = count.toIntOrNull(),
            )
        }

    /**
     * Whether the draft can be saved: the recurrence is valid, the count is empty
     * or a number, and a group audience names a group.
     */
    val valid: Boolean
        get() = recurrence.let { it == null || it.valid } &&
            (count.isEmpty() || count.toIntOrNull() != null) &&
            (audience != Audience.GROUP || group.isNotEmpty())

    fun update(me: String?): ReminderUpdate =
        ReminderUpdate(
            dueAt = when {
                // Without a due date nothing is sent; an unedited due date goes back as received.
                !hasDue -> null
                // Instant.toString always gives UTC, whatever zone the draft was shown in.
                dueChanged || originalDue == null -> due.toInstant().toString()
                else -> originalDue
            },
            recurrence = recurrence,
            audience = when (audience) {
                // "Me" and "people" are both sent as an explicit subscriber list.
                Audience.ME, Audience.PEOPLE -> AlertAudience("subscribers")
                Audience.GROUP -> AlertAudience("group", group)
                Audience.HOUSEHOLD -> AlertAudience("household")
            },
            subscribers = when {
                // ME with an unknown me sends the people set instead.
                audience == Audience.ME && me != null -> listOf(me)
                else -> people.sorted()
            },
            bypassQuietHours = bypass,
        )

    companion object {
        /**
         * Builds a draft from an existing reminder.
         *
         * A group or household audience is kept as such; otherwise the audience is
         * "me" when [me] is the only subscriber, and "people" in every other case.
         */
        fun of(reminder: Reminder, me: String?, zone: ZoneId = ZoneId.systemDefault()): ReminderDraft {
            // Duplicate person ids collapse here, so the ME check and the sent list see each
            // person once.
            val subscribers = reminder.subscribers.map { it.personId }.toSet()
            val due = reminder.dueAt?.let {
                // A dueAt that fails to parse gives null here, yet hasDue stays true and
                // originalDue keeps the string, so the placeholder time is sent only if the due
                // time is edited.
                runCatching { OffsetDateTime.parse(it).atZoneSameInstant(zone) }.getOrNull()
            }
            // Interval, weekday and month day get defaults of 1 even without a recurrence, so
            // choosing a frequency starts from a value.
            return ReminderDraft(
                hasDue = reminder.dueAt != null,
                due = due ?: ZonedDateTime.now(zone).plusHours(1).withSecond(0).withNano(0),
                originalDue = reminder.dueAt,
                frequency = reminder.recurrence?.frequency ?: "",
                interval = (reminder.recurrence?.interval ?: 1).toString(),
                weekdays = reminder.recurrence?.weekdays?.toSet() ?: setOf(1),
                monthDay = (reminder.recurrence?.monthDay ?: 1).toString(),
                until = reminder.recurrence?.until ?: "",
                count = reminder.recurrence?.count?.toString() ?: "",
                audience = when {
                    reminder.audience.kind == "household" -> Audience.HOUSEHOLD
                    reminder.audience.kind == "group" -> Audience.GROUP
                    // Only the exact set {me} counts as ME; an empty subscriber list, or me among
                    // others, becomes PEOPLE.
                    me != null && subscribers == setOf(me) -> Audience.ME
                    else -> Audience.PEOPLE
                },
                group = if (reminder.audience.kind == "group") {
                    // A group audience without an id leaves group empty, which keeps valid false
                    // until one is chosen.
                    reminder.audience.id.orEmpty()
                } else {
                    ""
                },
                people = subscribers,
                bypass = reminder.bypassQuietHours,
            )
        }
    }
}
