package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.net.ItineraryItem
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

@Composable
private fun ItineraryRow(item: ItineraryItem, timeFormat: String, locked: Boolean, onRemove: () -> Unit) {
    val theme = LocalTheme.current
    // The row is never shorter than theme.hitMin, even with only a title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = theme.hitMin.dp)
            .background(theme.raised, RoundedCornerShape(theme.radius.inner.dp))
            .border(1.dp, theme.line, RoundedCornerShape(theme.radius.inner.dp))
            .padding(theme.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(theme.space.s3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null time becomes an empty string, so the fixed 64dp column stays in place and titles
        // line up across rows.
        Text(
            text = TripDays.clock(item.startsAt, timeFormat) ?: "",
            modifier = Modifier.width(64.dp),
            color = theme.text2,
            style = typeStyle(TypeStep.LABEL)
        )
        // Weight 1f gives the details column whatever width the time column and action box leave.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(theme.space.s1.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = item.title, color = theme.text, style = typeStyle(TypeStep.TITLE))
            // When the kind has no label, no caption is emitted, so no blank line or extra gap
            // appears.
            TripKinds.label(item.kind)?.let {
                Text(text = it, color = theme.text3, style = typeStyle(TypeStep.CAPTION))
            }
            item.place?.let { p ->
                Text(
                    text = p.name,
                    color = theme.text2,
                    style = typeStyle(TypeStep.BODY_SM)
                )
                PlaceLine(place = p)
            }
            val notes = item.notes
            // Blank notes are skipped entirely, because an empty Text would still add an s1 gap
            // from spacedBy.
            if (!notes.isNullOrBlank()) {
                Text(
                    text = notes,
                    color = theme.text2,
                    style = typeStyle(TypeStep.BODY_SM)
                )
            }
        }
        // Removal is only offered while the row isn't locked.
        Box {
            RowAction("Take this off", item.title, !locked, onRemove)
        }
    }
}
