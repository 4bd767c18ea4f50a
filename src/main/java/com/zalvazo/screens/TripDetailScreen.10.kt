package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.zalvazo.net.TripStay
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

@Composable
private fun StayRow(stay: TripStay, readOnly: Boolean, controls: StayControls) {
    val colors = LocalTheme.current
    RowCard {
        Text("Stay: {place}".replace("{place}", stay.place.name),
            color = colors.text, style = typeStyle(TypeStep.TITLE))
        Text(listOf(TripDates.range(stay.checkIn, stay.checkOut), TripPlanFormat.nights(stay.nights))
            .joinToString(" · "), color = colors.text3, style = typeStyle(TypeStep.CAPTION))
        // Blank notes are dropped, so the row never shows an empty "Look here" line.
        stay.notes?.takeIf { it.isNotBlank() }?.let {
            Text("Look here: {area}".replace("{area}", it), color = colors.text2, style = typeStyle(TypeStep.BODY_SM))
        }
        Text(TripSuitability.sentence(stay.needs, stay.place.amenities),
            color = colors.text2, style = typeStyle(TypeStep.BODY_SM))
        // A null or blank booking reference falls through to the "nothing booked" caption. The
        // elvis only fires then, because Text returns Unit and never null.
        stay.bookingRef?.takeIf { it.isNotBlank() }?.let {
            Text("Booking reference: $it", color = colors.text3, style = typeStyle(TypeStep.CAPTION))
        } ?: Text("Nothing here is booked. A stay is where the household plans to sleep.",
            color = colors.text3, style = typeStyle(TypeStep.CAPTION))
        PlaceLine(stay.place)
        Row(horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp), verticalAlignment = Alignment.Top) {
            // When readOnly is true, both actions are disabled rather than hidden, so the row
            // keeps the same layout.
            RowAction("Amenities", stay.place.name, !readOnly) { controls.onAmenities(stay) }
            RowAction("Take this stay off", stay.place.name, !readOnly) { controls.onRemove(stay) }
        }
    }
}
