package com.zalvazo.screens

import com.zalvazo.net.ItineraryItem

import kotlin.math.roundToInt

// The wording of a drive's length, a detour's cost, a night count and an open-item count, in printed and spoken forms.
object TripPlanFormat {
    /**
     * Only exactly 1 is singular; 0 and negatives read "0 open", "-1 open".
     */
    fun open(count: Int): String =
        if (count == 1) "1 open" else "$count open"

    fun nights(count: Int): String =
        if (count == 1) "1 night" else "$count nights"

    // The drive time of a leg, from its start and end times; null if either is missing or it does not end after it starts.
    fun driveSpan(item: ItineraryItem): String? {
        val from = TripDays.parse(item.startsAt ?: return null) ?: return null
        val to = TripDays.parse(item.endsAt ?: return null) ?: return null
        if (!to.toInstant().isAfter(from.toInstant())) return null
        // Whole minutes, truncated: a leg of 44 min 59 s counts as 44.
        val minutes = ((to.toInstant().toEpochMilli() - from.toInstant().toEpochMilli()) / 60_000).toInt()
        return driveSpan(minutes)
    }

    // Under fifteen minutes there is nothing worth saying.
    fun driveSpan(minutes: Int): String? =
        if (minutes < 15) null else "about ${hours(minutes)} h"

    // Hours rounded to the nearest half hour: "0", "½", "1", "1½".
    fun hours(minutes: Int): String {
        // roundToInt rounds halves up: 45 min is 1.5 halves, rounded to 2, giving "1"; 75 min is
        // 2.5, rounded to 3, giving "1½".
        val halves = (minutes / 30.0).roundToInt()
        val whole = halves / 2
        val half = halves % 2 == 1
        return when {
            // Through driveSpan this gives at least "½", because 15 min rounds to one half; "0"
            // comes only from direct calls under 15.
            whole == 0 -> if (half) "½" else "0"
            half -> "$whole½"
            else -> "$whole"
        }
    }

    // "+24 min" in print, "plus 24 minutes" spoken.
    fun detour(minutes: Int): String =
        "+$minutes min"

    fun detourSpoken(minutes: Int): String =
        "plus $minutes minutes"

    // The same drive time, worded for speech.
    fun driveSpanSpoken(item: ItineraryItem): String? {
        val from = TripDays.parse(item.startsAt ?: return null) ?: return null
        val to = TripDays.parse(item.endsAt ?: return null) ?: return null
        if (!to.toInstant().isAfter(from.toInstant())) return null
        val minutes = ((to.toInstant().toEpochMilli() - from.toInstant().toEpochMilli()) / 60_000).toInt()
        return driveSpanSpoken(minutes)
    }

    fun driveSpanSpoken(minutes: Int): String? =
        if (minutes < 15) null else "about ${hours(minutes)} hours"
}
