/*
 * Draws one trace step as a marker box beside a column of title and optional sub-line. done picks
 * the marker and highlight picks the title colour; with the defaults a step shows as finished and
 * highlighted.
 */
package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * One step of the assistant's trace: a check once [done], a dot while it runs, the step's
 * [title] (in the text colour when [highlight], quieter otherwise) and its [sub]-line.
 */
@Composable
fun TraceStep(
    title: String,
    sub: String = "",
    done: Boolean = true,
    highlight: Boolean = true,
) {
    val t = LocalTheme.current
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
    ) {
        // The marker box always has the tiny glyph's side, so a running step's 6 dp dot takes the
        // same width as a check and titles line up from step to step.
        Box(Modifier.size(GlyphSize.TINY.side.dp), contentAlignment = Alignment.Center) {
            if (done) {
                GlyphIcon(Glyph.CHECK, GlyphSize.TINY, t.safe)
            } else {
                Box(Modifier.size(6.dp).background(t.accent, CircleShape))
            }
        }
        Column {
            Text(title, color = if (highlight) t.text else t.text2, style = typeStyle(TypeStep.BODY_SM))
            // The default empty sub-line draws nothing, so a step without one is a single line.
            if (sub.isNotEmpty()) Text(sub, color = t.text3, style = typeStyle(TypeStep.CAPTION))
        }
    }
}
