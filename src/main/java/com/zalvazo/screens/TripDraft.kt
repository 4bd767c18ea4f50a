package com.zalvazo.screens

import com.zalvazo.net.NewTrip
import com.zalvazo.net.Trip
import com.zalvazo.net.TripChanges
import java.time.LocalDate
import java.time.ZoneId

// The editable form of a trip, used to create one or to patch a loaded one.
// Dates are a day, the zone a zone id, defaulted from the device.

data class TripDraft(
    val title: String = "",
    val starts: LocalDate = LocalDate.now(),
    val ends: LocalDate = LocalDate.now(),
    val zone: String = ZoneId.systemDefault().id,
) {
    val trimmedTitle: String get() = title.trim()

    // The refusals a trip shares regardless of mode; returns true when one holds.
    private fun refused(refuse: (TripComposePhase) -> Unit): Boolean = when {
        // Trimming first means a whitespace-only title is refused as empty.
        trimmedTitle.isEmpty() -> {
            refuse(TripComposePhase.Error("a trip needs a name"))
            true
        }
        // Equal start and end days pass, so a one-day trip is allowed.
        ends.isBefore(starts) -> {
            refuse(TripComposePhase.Error("that trip ends before it starts"))
            true
        }
        else -> false
    }

    // The creation payload, or null when the draft is invalid (refusal sent).
    fun asNew(refuse: (TripComposePhase) -> Unit): NewTrip? {
        if (refused(refuse)) return null
        // The title goes out trimmed and dates as ISO day strings from LocalDate.
        return NewTrip(trimmedTitle, starts.toString(), ends.toString(), zone)
    }

    // The patch of this draft against the loaded trip — only the fields that moved —
    // or null when invalid (refusal sent).
    fun changes(existing: Trip, refuse: (TripComposePhase) -> Unit): TripChanges? {
        if (refused(refuse)) return null
        // Fields equal to the loaded trip become null, so an unchanged draft yields all nulls.
        // Dates compare as ISO text, so a stored value in another format counts as moved.
        return TripChanges(
            title = trimmedTitle.takeIf { it != existing.title },
            startsOn = starts.toString().takeIf { it != existing.startsOn },
            endsOn = ends.toString().takeIf { it != existing.endsOn },
            timeZone = zone.takeIf { it != existing.timeZone },
        )
    }

    companion object {
        // The loaded trip's fields as a draft; unreadable dates fall back to today.
        fun editing(trip: Trip) = TripDraft(
            title = trip.title,
            starts = TripDates.day(trip.startsOn) ?: LocalDate.now(),
            ends = TripDates.day(trip.endsOn) ?: LocalDate.now(),
            zone = trip.timeZone,
        )
    }
}
