/*
 * Parses ISO day strings and zone names without throwing, and builds trip status, length and
 * date-range labels from them. Every helper goes through day, so a malformed date yields false,
 * null or the raw strings instead of an exception.
 */
package com.zalvazo.screens

import com.zalvazo.net.Trip

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale

object TripDates {
    const val RANGE_DASH = "–"

    fun day(iso: String): LocalDate? = runCatching { LocalDate.parse(iso) }.getOrNull()

    /**
     * Unknown zone names become UTC.
     */
    fun zone(name: String): ZoneId = runCatching { ZoneId.of(name) }.getOrElse { ZoneOffset.UTC }

    /** Past = calendar day has ended; read in the given zone. */
    fun isPast(endsOn: String, zone: String, now: Instant = Instant.now()): Boolean {
        // Unlike zone, an unknown name gives false instead of assuming UTC.
        val zoneId = runCatching { ZoneId.of(zone) }.getOrNull() ?: return false
        val end = day(endsOn) ?: return false
        // A trip that ends on the 18th counts as past only once the 19th has begun in that zone.
        return end.isBefore(now.atZone(zoneId).toLocalDate())
    }

    fun dayCount(startsOn: String, endsOn: String): Int? {
        val start = day(startsOn) ?: return null
        val end = day(endsOn) ?: return null
        // The count is inclusive: the 11th to the 18th is 7 + 1 = 8 days.
        return java.time.temporal.ChronoUnit.DAYS.between(start, end).toInt() + 1
    }

    /**
     * Abandoned outranks every date check, and a trip whose end day has finished shows Past even
     * while its status is still under_way.
     */
    fun statusLabel(trip: Trip, now: Instant = Instant.now()): String = when {
        trip.status == "abandoned" -> "Abandoned"
        trip.status == "past" -> "Past"
        isPast(trip.endsOn, trip.timeZone, now) -> "Past"
        trip.status == "under_way" -> "Under way"
        else -> "Planned"
    }

    fun daysLabel(trip: Trip): String? {
        // The trip's own days value wins over counting from the dates.
        val days = trip.days ?: dayCount(trip.startsOn, trip.endsOn) ?: return null
        return if (days == 1) "1 day" else "{count} days".replace("{count}", days.toString())
    }

    /** “11–18 Sep 2026” / “30 Sep – 4 Oct 2026” / “30 Dec 2026 – 3 Jan 2027”. */
    fun range(startsOn: String, endsOn: String, locale: Locale = Locale.getDefault()): String {
        val a = day(startsOn) ?: return "$startsOn$RANGE_DASH$endsOn"
        val b = day(endsOn) ?: return "$startsOn$RANGE_DASH$endsOn"
        // A shared month and year print only once, on the end date.
        return when {
            a == b -> "${a.dayOfMonth} ${rangeMonth(locale, a)} ${a.year}"
            a.year == b.year && a.month == b.month -> "${a.dayOfMonth}$RANGE_DASH${b.dayOfMonth} ${rangeMonth(locale, b)} ${b.year}"
            a.year == b.year -> "${a.dayOfMonth} ${rangeMonth(locale, a)} $RANGE_DASH ${b.dayOfMonth} ${rangeMonth(locale, b)} ${b.year}"
            else -> "${a.dayOfMonth} ${rangeMonth(locale, a)} ${a.year} $RANGE_DASH ${b.dayOfMonth} ${rangeMonth(locale, b)} ${b.year}"
        }
    }

    private fun rangeMonth(locale: Locale, date: LocalDate): String =
        date.month.getDisplayName(TextStyle.SHORT, locale)
}
