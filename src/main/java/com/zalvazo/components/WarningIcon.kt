/*
 * Draws a circled exclamation mark on a 24-unit design grid, scaled to fit the canvas. The canvas
 * size comes from the theme's s3 spacing, and the tint defaults to the theme's danger colour.
 * Semantics are cleared, so screen readers skip it.
 */
package com.zalvazo.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import com.zalvazo.theme.LocalTheme

/**
 * Edge length of the design grid. Every coordinate below is in these units, so 12 is the centre.
 */
private const val GRID = 24f
/**
 * Stroke width in grid units. On a 48px canvas one unit is 2px, which gives a 3.8px stroke.
 */
private const val STROKE_WEIGHT = 1.9f

/**
 * Decorative warning mark (circle with an exclamation) drawn on a 24-unit grid and hidden from accessibility.
 */
@Composable
public fun WarningIcon(tint: Color = LocalTheme.current.danger) {
    val t = LocalTheme.current
    Canvas(
        modifier = Modifier
            .size(Dp(t.space.s3.toFloat()))
            .clearAndSetSemantics { },
    ) {
        // Using minDimension keeps the glyph square and inside a canvas that is not square.
        val unit = size.minDimension / GRID
        val stroke = Stroke(width = unit * STROKE_WEIGHT, cap = StrokeCap.Round)
        val centre = unit * 12f
        drawCircle(
            color = tint,
            radius = unit * 9f,
            center = Offset(centre, centre),
            style = stroke,
        )
        // The bar runs from 7.5 to 12.5 and the dot sits at 16, so a gap remains between them even
        // after the round caps extend each end.
        drawLine(
            color = tint,
            start = Offset(centre, unit * 7.5f),
            end = Offset(centre, unit * 12.5f),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round,
        )
        // Near-zero-length round-capped line renders as the dot.
        val dotY = unit * 16f
        drawLine(
            color = tint,
            start = Offset(centre, dotY),
            end = Offset(unit * 12.01f, dotY),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round,
        )
    }
}
