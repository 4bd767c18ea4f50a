/*
 * Draws a full-width rounded band on the chip fill with a small accent info mark beside the notice
 * text.
 */
package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/** A screen-wide notice on the chip fill, with an info mark. */
@Composable
fun NoticeBand(text: String) {
    val t = LocalTheme.current
    // Top alignment keeps the mark level with the first line when the text wraps; the padding is
    // equal on every side, with a fixed 10 dp gap between mark and text.
    Row(
        Modifier
            .fillMaxWidth()
            .background(t.chipFill, RoundedCornerShape(t.radius.inner.dp))
            .padding(horizontal = t.space.s3.dp, vertical = t.space.s3.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        GlyphIcon(Glyph.INFO, GlyphSize.SMALL, t.accentText)
        Text(text, color = t.text, style = typeStyle(TypeStep.BODY_SM))
    }
}
