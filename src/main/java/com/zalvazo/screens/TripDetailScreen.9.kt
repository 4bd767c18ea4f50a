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
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.net.TripStop
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * Card for one trip stop: its name with optional and detour labels, the place line, notes,
 * and the actions to move, toggle or remove the stop. Actions are disabled while [locked].
 */
@Composable
private fun StopRow(stop: TripStop, locked: Boolean, controls: StopControls) {
    val theme = LocalTheme.current
    RowCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (stop.isOptional) {
                GlyphIcon(
                    Glyph.FORK,
                    size = GlyphSize.SMALL,
                    tint = theme.text2
                )
            }
            Text(
                stop.place.name,
                modifier = Modifier.weight(1f),
                color = theme.text,
                style = typeStyle(TypeStep.TITLE)
            )
            // With no detour minutes, no detour label is drawn.
            stop.detourMinutes?.let { detour ->
                val detourLabel = TripPlanFormat.detour(detour)
                Text(
                    detourLabel,
                    modifier = Modifier.semantics {
                        // Screen readers get the spoken form of the detour through this
                        // description, while the short formatted label stays on screen.
                        contentDescription = TripPlanFormat.detourSpoken(detour)
                    },
                    color = theme.text2,
                    style = typeStyle(TypeStep.LABEL)
                )
            }
        }
        if (stop.isOptional) {
            Text(
                "optional",
                color = theme.text3,
                style = typeStyle(TypeStep.CAPTION)
            )
        }
        PlaceLine(stop.place)
        // Blank notes are treated like null, so no empty text line is drawn.
        stop.notes?.takeIf { it.isNotBlank() }?.let { notes ->
            Text(notes, color = theme.text2, style = typeStyle(TypeStep.BODY_SM))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
            verticalAlignment = Alignment.Top
        ) {
            val placeName = stop.place.name
            RowAction("Earlier", placeName, !locked) { controls.onEarlier(stop) }
            RowAction("Later", placeName, !locked) { controls.onLater(stop) }
            // The label names the state a tap switches to: an optional stop offers "Make it a
            // must", a required one "Make optional".
            RowAction(
                if (stop.isOptional) "Make it a must" else "Make optional",
                placeName,
                !locked
            ) { controls.onToggle(stop) }
            RowAction(
                "Take this stop off",
                placeName,
                !locked
            ) { controls.onRemove(stop) }
        }
    }
}
