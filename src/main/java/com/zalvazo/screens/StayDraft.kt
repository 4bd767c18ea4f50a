/*
 * Turns the fields of a stay form into a NewStay, or hands refuse a FormPhase.Error and returns
 * null at the first check that fails.
 */
package com.zalvazo.screens

import com.zalvazo.net.NewStay
import java.time.ZonedDateTime

/**
 * A stay being written down.
 */
internal data class StayDraft(
    val place: String = "",
    val checkIn: ZonedDateTime = ZonedDateTime.now(),
    val checkOut: ZonedDateTime = ZonedDateTime.now().plusDays(1),
    val bookingRef: String = "",
    val notes: String = "",
) {
    fun asNew(zone: String, refuse: (FormPhase) -> Unit): NewStay? {
        val place = place.trim()
        if (place.isEmpty()) {
            refuse(FormPhase.Error("a stay needs a place"))
            return null
        }
        val checkIn = TripPlanDraft.iso(checkIn, zone)
        val checkOut = TripPlanDraft.iso(checkOut, zone)
        // Both ends are converted with the same zone before they are compared, so equal times
        // count as zero nights and are refused.
        if (checkOut <= checkIn) {
            refuse(FormPhase.Error("a stay is at least one night: check-out must be after check-in"))
            return null
        }
        // A blank booking reference or blank notes are sent as null, not as an empty string.
        return NewStay(
            place = place,
            checkIn = checkIn,
            checkOut = checkOut,
            bookingRef = bookingRef.trim().ifEmpty { null },
            notes = notes.trim().ifEmpty { null },
        )
    }
}
