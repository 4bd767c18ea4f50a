package com.zalvazo.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import com.zalvazo.theme.LocalTheme

// Provenance icon: a shield outline normally, or a slashed eye when hidden.
// Drawn on the 24-grid at a 1.9-unit round stroke and sized s4. Decorative: it
// exposes no semantics of its own.

private const val GRID = 24f
private const val STROKE_WEIGHT = 1.9f

// The shield outline, in grid units scaled by `unit`.
private fun shield(unit: Float): Path = Path().apply {
    // The outline spans x 5 to 19 and y 3.5 to 20.5, which leaves room inside the grid for half
    // the stroke (0.95).
    moveTo(12f * unit, 3.5f * unit)
    lineTo(19f * unit, 6f * unit)
    lineTo(19f * unit, 11.2f * unit)
    cubicTo(19f * unit, 15.2f * unit, 16.1f * unit, 18.7f * unit, 12f * unit, 20.5f * unit)
    cubicTo(7.9f * unit, 18.7f * unit, 5f * unit, 15.2f * unit, 5f * unit, 11.2f * unit)
    lineTo(5f * unit, 6f * unit)
    close()
}

// The slashed eye: the slash, then the open contours of the eye, all for stroking.
private fun eyeOff(unit: Float): List<Path> = listOf(
    Path().apply {
        // The slash runs across the grid, from (4.2, 4.4) to (19.8, 19.6).
        moveTo(4.2f * unit, 4.4f * unit)
        lineTo(19.8f * unit, 19.6f * unit)
    },
    Path().apply {
        // The eye contours are left open, so no edge joins their two ends.
        moveTo(9.9f * unit, 6.1f * unit)
        cubicTo(13.5f * unit, 5.1f * unit, 18.4f * unit, 7.3f * unit, 20.4f * unit, 10.9f * unit)
        cubicTo(20f * unit, 11.6f * unit, 19.1f * unit, 12.8f * unit, 17.8f * unit, 13.9f * unit)
    },
    Path().apply {
        moveTo(15.2f * unit, 15.1f * unit)
        cubicTo(13.4f * unit, 17.1f * unit, 7.4f * unit, 17.7f * unit, 3.6f * unit, 13.1f * unit)
        cubicTo(4.1f * unit, 12.2f * unit, 5.3f * unit, 10.6f * unit, 7.2f * unit, 9.3f * unit)
    },
    Path().apply {
        moveTo(10.3f * unit, 10.4f * unit)
        cubicTo(9.6f * unit, 11.7f * unit, 12.2f * unit, 14.3f * unit, 13.5f * unit, 13.6f * unit)
    },
)

@Composable
fun ProvenanceIcon(hidden: Boolean) {
    val theme = LocalTheme.current
    // `hidden` picks both the glyph (slashed eye vs shield) and its color.
    val color = if (hidden) theme.text3 else theme.safe
    Canvas(
        Modifier
            .size(Dp(theme.space.s4.toFloat()))
            .clearAndSetSemantics {
                // Decorative: no semantics of its own.
            },
    ) {
        // One unit is the shorter side over 24, so the whole grid fits the canvas. A 48 px canvas
        // gives unit 2 and a 3.8 px stroke.
        val unit = size.minDimension / GRID
        // Round caps shape the free ends of the eye's open contours. Round joins soften the
        // shield's corners.
        val outline = Stroke(
            width = unit * STROKE_WEIGHT,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        if (hidden) {
            for (path in eyeOff(unit)) {
                drawPath(path = path, color = color, style = outline)
            }
        } else {
            drawPath(path = shield(unit), color = color, style = outline)
        }
    }
}
