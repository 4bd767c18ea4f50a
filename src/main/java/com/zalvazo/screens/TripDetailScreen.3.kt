package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import com.zalvazo.components.ChipTone
import com.zalvazo.components.StateChip
import com.zalvazo.net.Trip
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

// Trip header: the title, the date and status line, and the time-zone note.
@Composable
private fun Header(trip: Trip) {
    val c = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(c.space.s1.dp)) {
        Text(trip.title, style = typeStyle(TypeStep.DISPLAY), color = c.text)
        // Dates first; the whole-trip range and the day count read as
        // one line, followed by the status chip.
        Row(
            horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val range = TripDates.range(trip.startsOn, trip.endsOn)
            val days = TripDates.daysLabel(trip)
            // listOfNotNull drops a null range or day label, so the " · " separator appears only
            // between two present parts and never dangles at either end.
            Text(
                listOfNotNull(range, days).joinToString(" · "),
                style = typeStyle(TypeStep.BODY_SM),
                color = c.text2,
            )
            StateChip(TripDates.statusLabel(trip), ChipTone.WAITING)
        }
        // The "{zone}" placeholder is replaced with the trip's time zone string as given, so a
        // timeZone of "UTC" reads "Times in UTC".
        Text(
            "Times in {zone}".replace("{zone}", trip.timeZone),
            style = typeStyle(TypeStep.CAPTION), color = c.text3,
        )
    }
}
