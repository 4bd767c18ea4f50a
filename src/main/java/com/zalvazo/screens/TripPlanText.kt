/*
 * Builds the whole trip detail as newline-joined text: a header of title, dates with day label,
 * people and pets, then the sections from TripPlan.sections in a fixed order. The order is days
 * before the base camp, then the base camp with its stay and days, then the days after, undated
 * items, route, stays to choose from, packing lists and notes. Each section is a blank line, a
 * heading and its rows, and it is left out when empty.
 */
package com.zalvazo.screens

import com.zalvazo.net.ItineraryItem
import com.zalvazo.net.TripDetail
import com.zalvazo.net.TripStay
import com.zalvazo.net.TripStop

import java.util.Locale

// The whole trip plan as plain text, one line per row.
object TripPlanText {
    /**
     * Prefix for rows under a heading; day headings and the base camp stay line are not indented.
     */
    const val INDENT = "  "
    /**
     * Joins the parts of one row; every line builder drops null parts first, so no empty gaps
     * appear between separators.
     */
    const val SEPARATOR = " · "

    fun render(detail: TripDetail, locale: Locale = Locale.getDefault()): String {
        val sections = TripPlan.sections(detail)
        val zone = detail.trip.timeZone
        return buildList {
            add(detail.trip.title)
            add(listOfNotNull(TripDates.range(detail.trip.startsOn, detail.trip.endsOn, locale), TripDates.daysLabel(detail.trip)).joinToString(SEPARATOR))
            add(if (detail.who.isEmpty()) "Nobody is on this trip yet."
                else "Who is going: ${detail.who.joinToString(", ") { it.name }}")
            if (detail.pets.isNotEmpty()) add("Pets: ${detail.pets.joinToString(", ") { it.name }}")
            // Without a base camp, the days before are the only dated section and are headed
            // "Itinerary"; with one, they are headed "Road there".
            renderDays(this, zone, locale, if (sections.baseCamp == null) "Itinerary" else "Road there", sections.before)
            sections.baseCamp?.let { camp ->
                add("")
                add("Base camp")
                // The base camp's stay sits directly under its heading, unindented, before the
                // camp's own days.
                add(stayLine(camp.stay, locale))
                for (day in camp.days) renderDay(this, zone, locale, day)
            }
            // renderDays returns before adding the blank line, so an empty list adds nothing at
            // all.
            renderDays(this, zone, locale, "Road home", sections.after)
            if (sections.undated.isNotEmpty()) {
                add("")
                add("Any day")
                sections.undated.forEach { add(INDENT + itemLine(it, zone)) }
            }
            if (sections.route.isNotEmpty()) {
                add("")
                add("Route")
                sections.route.forEach { add(INDENT + stopLine(it)) }
            }
            if (sections.whereToStay.isNotEmpty()) {
                add("")
                add("Where to stay")
                sections.whereToStay.forEach { add(INDENT + stayLine(it, locale)) }
            }
            if (sections.lists.isNotEmpty()) {
                add("")
                add("Packing")
                sections.lists.forEach { add(INDENT + listOf(it.title, TripPlanFormat.open(it.openItems)).joinToString(SEPARATOR)) }
            }
            // Notes are added as one unindented block, with any line breaks it holds kept.
            sections.notes?.let { add(""); add("Notes"); add(it) }
        }.joinToString("\n")
    }

    /**
     * Within a day the order is legs, stops, items, then the stay. The placeholder depends only on
     * day.isEmpty, and the lists are still written after it.
     */
    private fun renderDay(into: MutableList<String>, zone: String, locale: Locale, day: TripPlan.Day) {
        into.add(dayHeading(day))
        if (day.isEmpty) into.add(INDENT + "Nothing planned for this day yet.")
        day.legs.forEach { into.add(INDENT + legLine(it)) }
        day.stops.forEach { into.add(INDENT + stopLine(it)) }
        day.items.forEach { into.add(INDENT + itemLine(it, zone)) }
        day.stay?.let { into.add(INDENT + stayLine(it, locale)) }
    }

    /**
     * Shared by the sections before and after the base camp; the camp's days go through renderDay
     * directly.
     */
    private fun renderDays(into: MutableList<String>, zone: String, locale: Locale, heading: String, days: List<TripPlan.Day>) {
        if (days.isEmpty()) return
        into.add("")
        into.add(heading)
        for (day in days) renderDay(into, zone, locale, day)
    }

    // A day line: "Day 2 · " before the day's heading, or just the heading when the day has no number.
    fun dayHeading(day: TripPlan.Day): String =
        TripDays.heading(TripDays.Day(day.date, day.number, emptyList())).let { heading ->
            day.number?.let { n -> listOf("Day $n", heading).joinToString(SEPARATOR) } ?: heading
        }

    /**
     * A leg of 100 minutes titled "Drive" gives "Drive · about 1½ h"; an empty notes string counts
     * as no notes.
     */
    fun legLine(leg: ItineraryItem): String =
        listOfNotNull(leg.title, TripPlanFormat.driveSpan(leg), leg.notes?.ifEmpty { null }).joinToString(SEPARATOR)

    /**
     * An optional stop "Lake" with a 24-minute detour gives "Pick one: Lake · +24 min".
     */
    fun stopLine(stop: TripStop): String =
        listOfNotNull(
            if (stop.isOptional) "Pick one: ${stop.place.name}" else stop.place.name,
            stop.detourMinutes?.let { TripPlanFormat.detour(it) },
            stop.notes?.ifEmpty { null },
        ).joinToString(SEPARATOR)

    /**
     * The start time is shown as a clock time in the trip's zone, and it leads the row.
     */
    fun itemLine(item: ItineraryItem, zone: String): String =
        listOfNotNull(
            TripDays.clock(item.startsAt, zone),
            item.title,
            TripKinds.label(item.kind),
            item.place?.name,
            item.notes?.ifEmpty { null },
        ).joinToString(SEPARATOR)

    /**
     * The suitability sentence is never null, so every stay line ends with it, even when the needs
     * are unknown.
     */
    fun stayLine(stay: TripStay, locale: Locale): String =
        listOfNotNull(
            "Stay: ${stay.place.name}",
            TripDates.range(stay.checkIn, stay.checkOut, locale),
            TripPlanFormat.nights(stay.nights),
            stay.notes?.ifEmpty { null }?.let { "Look here: $it" },
            TripSuitability.sentence(stay.needs, stay.place.amenities),
        ).joinToString(SEPARATOR)
}
