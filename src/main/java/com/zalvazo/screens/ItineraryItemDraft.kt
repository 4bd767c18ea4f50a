package com.zalvazo.screens

import com.zalvazo.net.NewItineraryItem
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Draft of one itinerary item while it is being added or edited.
 * Times are carried as zoned instants and only turned into the trip's own zone when the
 * draft is mapped to the request body. `day == null` means an undated item (no times at all).
 */
internal data class ItineraryItemDraft(
    val title: String = "",
    val kind: String? = null,
    val day: String? = null,
    val hasTime: Boolean = false,
    val starts: ZonedDateTime = ZonedDateTime.now(),
    val hasEnd: Boolean = false,
    val ends: ZonedDateTime = ZonedDateTime.now().plusHours(1),
    val place: String = "",
    val notes: String = "",
) {
    val trimmedTitle get() = title.trim()

    val isTimed get() = day != null && hasTime

    /**
     * The request body for this draft, or null if it can't be sent; the reason is passed to
     * [refuse]. Times are sent as ISO-8601 offset date-times in the trip's zone; blank place
     * and notes are sent as null.
     */
    fun asNew(zone: String, refuse: (ItemComposePhase) -> Unit): NewItineraryItem? {
        // A whitespace-only title is refused as well.
        if (trimmedTitle.isEmpty()) {
            refuse(ItemComposePhase.Error("an item needs a name"))
            return null
        }
        val s = if (isTimed) on(day!!, starts, zone) else null
        // hasEnd counts only for timed items, so an undated or untimed draft never sends an end.
        val e = if (isTimed && hasEnd) on(day!!, ends, zone) else null
        // Instants are compared, and equal start and end are accepted.
        if (s != null && e != null && e.toInstant().isBefore(s.toInstant())) {
            refuse(ItemComposePhase.Error("that ends before it starts"))
            return null
        }
        return NewItineraryItem(
            title = trimmedTitle,
            kind = kind,
            onDate = day,
            startsAt = s?.let { iso(it, zone) },
            endsAt = e?.let { iso(it, zone) },
            place = place.trim().ifEmpty { null },
            notes = notes.trim().ifEmpty { null },
        )
    }

    companion object {
        /**
         * The picked wall-clock hour and minute of [clock], seen in the trip's zone, placed on
         * [day]'s date in that zone. A day that won't parse falls back to the clock's own local
         * date rather than losing the time.
         */
        fun on(day: String, clock: ZonedDateTime, zone: String): ZonedDateTime {
            val z = TripDates.zone(zone)
            // Hour and minute are read in the trip's zone, not the device's: a clock at 14:00 UTC
            // with a trip zone two hours ahead gives 16:00.
            val local = clock.withZoneSameInstant(z)
            val d = TripDates.day(day) ?: local.toLocalDate()
            // Seconds are dropped here; a wall-clock time that falls in a daylight-saving gap is
            // moved later by the gap's length.
            return d.atTime(local.hour, local.minute).atZone(z)
        }

        /** Whole-second offset date-time in the trip's zone. */
        fun iso(at: ZonedDateTime, zone: String): String =
            at.withZoneSameInstant(TripDates.zone(zone))
                .withNano(0)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }
}
