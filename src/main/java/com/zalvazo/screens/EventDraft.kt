package com.zalvazo.screens

import com.zalvazo.net.CalendarEvent
import com.zalvazo.net.CalendarEventChanges
import com.zalvazo.net.EventAttendee
import com.zalvazo.net.NewCalendarEvent
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * An event being written down, held in the screen's own terms. Nothing here reaches
 * the network; `asNew` and `changes` turn it into the two shapes the service wants.
 */
data class EventDraft constructor(
    val title: String = "",
    val starts: OffsetDateTime = OffsetDateTime.now(),
    val hasEnd: Boolean = false,
    val ends: OffsetDateTime = OffsetDateTime.now().plusHours(1),
    val location: String = "",
    val notes: String = "",
    val wasAllDay: Boolean = false,
    val attendees: List<EventAttendee> = emptyList(),
) {
    companion object {
        /** What editing an existing event starts from. */
        fun editing(event: CalendarEvent): EventDraft {
            // An unparseable start falls back to the current time.
            val at = parseOffset(event.startsAt) ?: OffsetDateTime.now()
            val end = event.endsAt?.let(::parseOffset)
            return EventDraft(
                title = event.title,
                starts = at,
                hasEnd = end != null,
                ends = end ?: at.plusHours(1),
                location = event.location.orEmpty(),
                notes = event.notes.orEmpty(),
                wasAllDay = event.allDay,
                attendees = event.attendees,
            )
        }

        /**
         * Parses an ISO instant into the system's zone, or null when the string
         * cannot be parsed.
         */
        fun parseOffset(iso: String): OffsetDateTime? =
            runCatching { OffsetDateTime.ofInstant(Instant.parse(iso), ZoneId.systemDefault()) }.getOrNull()

        fun iso(at: OffsetDateTime): String = at.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }

    val trimmedTitle: String
        get() = title.trim()

    /** The reason the draft cannot be saved, or null when it can. */
    fun refusal(): String? = when {
        // Checks run in this order, and only the first one that fails is reported.
        attendees.size > 100 -> "Choose up to 100 attendees."
        trimmedTitle.isEmpty() -> "An event needs something to call it."
        // An end equal to the start passes; ends is ignored while hasEnd is false.
        hasEnd && ends.isBefore(starts) -> "An event cannot end before it starts."
        else -> null
    }

    /** The draft as a new event; it is never sent as all-day. */
    fun asNew(): NewCalendarEvent = NewCalendarEvent(
        title = trimmedTitle,
        startsAt = iso(starts),
        endsAt = if (hasEnd) iso(ends) else null,
        allDay = false,
        location = location.ifEmpty { null },
        notes = notes.ifEmpty { null },
        attendees = attendees.map { it.input() },
    )

    /**
     * A partial only for the fields that moved, so the service does not rewrite what was
     * not touched; attendees are sent whole or not at all.
     */
    fun changes(existing: CalendarEvent): CalendarEventChanges {
        val changes = CalendarEventChanges()
        if (trimmedTitle != existing.title) changes.title(trimmedTitle)
        // Both sides go through parseOffset and iso, so the same instant written with another
        // offset is not a change; an unparseable stored start always counts as changed.
        if (parseOffset(existing.startsAt)?.let(::iso) != iso(starts)) changes.startsAt(iso(starts))
        // With no end, null is sent, which clears an end the stored event had.
        if (existing.endsAt?.let(::parseOffset)?.let(::iso) != (if (hasEnd) iso(ends) else null)) {
            changes.endsAt(if (hasEnd) iso(ends) else null)
        }
        // An empty field and a stored null count as the same value.
        if (existing.location != location.ifEmpty { null }) changes.location(location.ifEmpty { null })
        if (existing.notes != notes.ifEmpty { null }) changes.notes(notes.ifEmpty { null })
        // Only keys are compared, and sorted, so reordering attendees alone is not a change.
        if (attendees.map { it.key }.sorted() != existing.attendees.map { it.key }.sorted()) {
            changes.attendees(attendees)
        }
        return changes
    }
}
