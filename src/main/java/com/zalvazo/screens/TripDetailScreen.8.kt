package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.net.ItineraryItem
import com.zalvazo.net.TripPlace
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

// One itinerary leg as a card: title and drive span, place, notes and a remove action.
@Composable
private fun LegRow(item: ItineraryItem, isFixed: Boolean, onRemove: () -> Unit) {
    val colors = LocalTheme.current
    RowCard {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
        ) {
            // The weight lets the title take whatever width the drive span leaves, so the span
            // keeps its natural width.
            Text(item.title, Modifier.weight(1f), style = typeStyle(TypeStep.TITLE), color = colors.text)
            // Drive-time span, with a spoken form for screen readers
            TripPlanFormat.driveSpan(item)?.let { span ->
                val spoken = TripPlanFormat.driveSpanSpoken(item) ?: span
                Text(
                    span,
                    style = typeStyle(TypeStep.LABEL),
                    color = colors.text2,
                    modifier = Modifier.semantics { contentDescription = spoken },
                )
            }
        }
        item.place?.let { place ->
            Text(
                place.name,
                style = typeStyle(TypeStep.BODY_SM),
                color = colors.text2,
            )
            PlaceLine(place)
        }
        // Null or blank notes add no line at all, rather than an empty text row.
        item.notes?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = typeStyle(TypeStep.BODY_SM), color = colors.text2)
        }
        // Fixed legs pass false here instead of true.
        RowAction(
            "Take this off",
            item.title,
            !isFixed,
            onRemove,
        )
    }
}
