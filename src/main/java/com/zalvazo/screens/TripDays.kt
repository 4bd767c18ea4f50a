package com.zalvazo.screens

import com.zalvazo.net.ItineraryItem
import com.zalvazo.net.TripDetail
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Regroups a trip's items by the **trip's local date**.
 *
 * Stamped items land on the calendar day their instant falls on in the trip's own zone, and trip
 * day N is simply the Nth local date from the start. The zone is applied **here**, explicitly,
 * rather than inherited from the default zone of whatever runs this.
 */
object TripDays {

    /** One calendar day of the trip. */
    data class Day(
        val date: LocalDate,
        /** Which day of the trip this is, 1-based. Null only for dated items outside the trip window. */
        val number: Int?,
        val items: List<ItineraryItem>,
    )

    data class Grouping(
        val days: List<Day>,
        /** Items with neither a stamp nor a date. */
        val undated: List<ItineraryItem>,
    )

    /**
     * Every trip day, including ones with nothing planned, plus unnumbered days for dated items
     * that fell outside the trip window, all ordered by date.
     */
    fun group(detail: TripDetail): Grouping =
        group(detail.itinerary, detail.trip.startsOn, detail.trip.endsOn, detail.trip.timeZone)

    fun group(
        items: List<ItineraryItem>,
        startsOn: String,
        endsOn: String,
        zone: String,
    ): Grouping {
        val tz = TripDates.zone(zone)

        val stamped = ArrayList<Dated>()
        val floating = ArrayList<ItineraryItem>()
        /**
         * The index is kept so items that tie keep their input order.
         */
        items.forEachIndexed { index, item ->
            val at = item.startsAt?.let(::parse)
            val date = item.onDate?.let(TripDates::day)
            // A stamp that fails to parse falls back to onDate. If that is also missing or
            // unparseable, the item counts as undated.
            when {
                // The day comes from the instant seen in the trip's zone. For example, 23:30 at
                // +00:00 lands on the next date in a zone at +02:00.
                at != null -> stamped += Dated(
                    day = at.atZoneSameInstant(tz).toLocalDate(),
                    at = at,
                    order = index,
                    item = item,
                )
                // A stamp wins over a bare date; the date is only used when there is no stamp.
                date != null -> stamped += Dated(date, at = null, order = index, item = item)
                else -> floating += item
            }
        }

        val days = ArrayList<Day>()
        val planned = HashSet<LocalDate>()
        val start = TripDates.day(startsOn)
        val end = TripDates.day(endsOn)
        /**
         * If either bound fails to parse or the end precedes the start, no numbered days exist and
         * every dated item becomes an unnumbered stray.
         */
        if (start != null && end != null && !end.isBefore(start)) {
            var d: LocalDate = start
            var number = 1
            while (!d.isAfter(end)) {
                val day = d
                days += Day(
                    date = day,
                    number = number,
                    items = stamped.filter { it.day == day }.sortedWith(inOrder).map { it.item },
                )
                // Records numbered dates so the stray pass skips items already placed.
                planned += day
                d = d.plusDays(1)
                number += 1
            }
        }

        // Dated items outside the trip window get unnumbered days of their own; all days are then
        // ordered by date together.
        val strays = stamped
            .filter { it.day !in planned }
            .groupBy { it.day }
            .map { (date, found) ->
                Day(date = date, number = null, items = found.sortedWith(inOrder).map { it.item })
            }

        /**
         * Numbered and stray dates never coincide, so sorting by date alone is unambiguous.
         */
        return Grouping(
            days = (days + strays).sortedBy { it.date },
            undated = floating,
        )
    }

    /** The clock time an item happens, in the trip's own zone. Null when it has no parseable stamp. */
    fun clock(iso: String?, zone: String): String? {
        if (iso == null) return null
        val at = parse(iso) ?: return null
        return at.atZoneSameInstant(TripDates.zone(zone))
            .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
    }

    /** Day heading with weekday, day, month and year spelled out. */
    fun heading(day: Day): String =
        day.date.format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.getDefault()))

    /** Parses an ISO offset date-time; null when it doesn't parse. */
    fun parse(iso: String): OffsetDateTime? =
        runCatching { OffsetDateTime.parse(iso) }.getOrNull()

    /**
     * Stamped items sort before date-only ones, since false orders before true. Stamped items then
     * sort by instant rather than wall time, so stamps with different offsets compare correctly.
     * Input position breaks any remaining tie.
     */
    private val inOrder =
        compareBy<Dated>({ it.at == null }, { it.at?.toInstant() }, { it.order })

    private data class Dated(
        val day: LocalDate,
        val at: OffsetDateTime?,
        val order: Int,
        val item: ItineraryItem,
    )
}
