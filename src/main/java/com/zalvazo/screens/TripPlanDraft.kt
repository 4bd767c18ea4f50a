package com.zalvazo.screens

import com.zalvazo.net.TripDetail
import java.time.ZonedDateTime
import java.util.Locale

/**
 * Prompts for asking the assistant to plan a trip, filled in from what the
 * trip already holds.
 */
object TripPlanDraft {
    /**
     * The local date of [at] in the given time zone, as ISO text.
     */
    fun iso(at: ZonedDateTime, zone: String): String =
        at.withZoneSameInstant(TripDates.zone(zone)).toLocalDate().toString()

    /**
     * The prompt for one trip: its title, its dates and how many people,
     * pets, items, stops and stays it has.
     */
    fun forTrip(detail: TripDetail, locale: Locale = Locale.getDefault()): String {
        val title = detail.trip.title
        // The date range is formatted for the given locale, which defaults to the device's.
        val dates = TripDates.range(detail.trip.startsOn, detail.trip.endsOn, locale)
        val template =
            "Help me plan {title} ({dates}). So far: {people} people, {pets} pets, {items} items, {stops} stops, {stays} stays."
        return template
            .replace("{title}", title)
            .replace("{dates}", dates)
            .replace("{people}", detail.who.size.toString())
            .replace("{pets}", detail.pets.size.toString())
            .replace("{items}", detail.itinerary.size.toString())
            .replace("{stops}", detail.stops.size.toString())
            .replace("{stays}", detail.stays.size.toString())
    }

    /** The prompt used from the trip list. */
    fun forList(): String = "Plan a trip for us."
}
