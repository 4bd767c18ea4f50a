package com.zalvazo.screens

import com.zalvazo.net.ItineraryItem
import com.zalvazo.net.Trip
import com.zalvazo.net.TripDetail
import com.zalvazo.net.TripList
import com.zalvazo.net.TripStay
import com.zalvazo.net.TripStop
import java.time.LocalDate

/**
 * Splits a trip's detail into the plan screen's sections and decides where
 * "Add to itinerary" is offered. Item order within a day is kept as it
 * comes and never re-sorted here.
 */
object TripPlan {
    /**
     * "Add to itinerary" state for one day: days without a number get
     * `notOffered`, a day while a request runs gets `working`, any other
     * day gets `offered`.
     */
    enum class AddToDay(val wire: String) {
        Offered("offered"),
        Working("working"),
        NotOffered("notOffered");
    }

    /**
     * The missing-number check comes first, so a day without a number stays not offered even while
     * a request runs.
     */
    fun addToDay(day: Day, isWorking: Boolean): AddToDay = when {
        day.number == null -> AddToDay.NotOffered
        isWorking -> AddToDay.Working
        else -> AddToDay.Offered
    }

    /**
     * One day of the plan: its travel legs, its other items, its stops, and
     * the stay for that night unless that stay is the base camp.
     */
    data class Day(
        val date: LocalDate,
        val number: Int?,
        val legs: List<ItineraryItem>,
        val items: List<ItineraryItem>,
        val stops: List<TripStop>,
        val stay: TripStay?,
    ) {
        val iso: String get() = date.toString()
        val isEmpty: Boolean get() = legs.isEmpty() && items.isEmpty() && stops.isEmpty() && stay == null
    }

    data class BaseCamp(val stay: TripStay, val days: List<Day>)

    data class Sections(
        val before: List<Day>,
        val baseCamp: BaseCamp?,
        val after: List<Day>,
        val undated: List<ItineraryItem>,
        val route: List<TripStop>,
        val whereToStay: List<TripStay>,
        val lists: List<TripList>,
        val notes: String?,
    )

    /** The first stay of two or more nights becomes the base camp; days up
     *  to its check-in come before it, days until its check-out fall inside
     *  it, and the rest come after. */
    fun sections(detail: TripDetail): Sections {
        val grouping = TripDays.group(detail)
        /**
         * Takes the first qualifying stay in list order, not the earliest by date, and is null
         * when no stay has two or more nights.
         */
        val baseCamp = detail.stays.firstOrNull { it.nights >= 2 }
        val campIds = mutableSetOf<String>()
        val campISOs = mutableSetOf<String>()

        fun nightStay(iso: String): TripStay? {
            // ISO dates compare as text in date order. Check-in is inclusive and check-out
            // exclusive, so a stay from day 3 to day 5 covers the nights of days 3 and 4.
            val night = detail.stays.firstOrNull { it.checkIn <= iso && iso < it.checkOut }
            if (night != null) {
                // A stay shown on a day is left out of whereToStay.
                campIds += night.id
            }
            return night
        }

        fun day(grouped: TripDays.Day, inCamp: Boolean): Day {
            val iso = grouped.date.toString()
            // Every grouped day is recorded here, not only camp days, so the route keeps only
            // undated stops and stops on dates outside the grouping.
            campISOs += iso
            val night = nightStay(iso)
            // The base camp is never repeated as a day's stay.
            return Day(
                grouped.date,
                grouped.number,
                grouped.items.filter { it.kind == "travel" },
                grouped.items.filter { it.kind != "travel" },
                detail.stops.filter { it.onDate == iso },
                night?.takeIf { it.id != baseCamp?.id },
            )
        }

        val before = mutableListOf<Day>()
        val campDays = mutableListOf<Day>()
        val after = mutableListOf<Day>()
        for (grouped in grouping.days) {
            val iso = grouped.date.toString()
            when {
                // The check-in day itself comes before the camp. With check-in on day 3 and
                // check-out on day 6, days 1 to 3 are before, days 4 and 5 are in camp, and day 6
                // on is after. Without a base camp every day is before.
                baseCamp == null || iso <= baseCamp.checkIn -> before += day(grouped, false)
                iso < baseCamp.checkOut -> campDays += day(grouped, true)
                else -> after += day(grouped, false)
            }
        }
        if (baseCamp != null) {
            // The base camp has its own section, so it is not listed among
            // the stays.
            campIds += baseCamp.id
        }
        val camp = baseCamp?.let { BaseCamp(it, campDays) }
        /**
         * An empty notes string is passed on as null.
         */
        return Sections(
            before,
            camp,
            after,
            grouping.undated,
            detail.stops.filter { it.onDate == null || it.onDate !in campISOs },
            detail.stays.filter { it.id !in campIds },
            detail.lists,
            detail.trip.notes?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Picker rows for the days of a dated trip, built from the same day
     * grouping as the plan sections.
     */
    fun days(trip: Trip): List<DayChoice> =
        TripDays.group(emptyList(), trip.startsOn, trip.endsOn, trip.timeZone).days.map { day ->
            val head = "Day {n}".replace("{n}", (day.number ?: 0).toString())
            DayChoice(day.date.toString(), listOf(head, TripDays.heading(day)).joinToString(" · "))
        }

    /** One day picker row: the ISO date and its label. */
    data class DayChoice(val iso: String, val label: String)
}
