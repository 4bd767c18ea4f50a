/*
 * Draws a right-pointing chevron as one round-capped stroked path, at the theme's s3 spacing size
 * with the text3 tint, scaling 24-unit grid coordinates to the canvas.
 */
package com.zalvazo.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme

/**
 * The design's disclosure chevron on a 24-unit grid, drawn as a round-capped
 * stroke straight onto the Canvas. Decorative: it carries no semantics.
 */
@Composable
fun ChevronIcon(
    tint: Color = LocalTheme.current.text3,
) {
    Canvas(
        modifier =
            Modifier
                .size(LocalTheme.current.space.s3.dp)
                .clearAndSetSemantics {},
    ) {
        // Dividing the canvas's shorter side by 24 maps grid units to pixels, so a 36-pixel canvas
        // gives scale 1.5.
        val scale = size.minDimension / GRID
        val path =
            Path().apply {
                // The apex at (15, 12) sits on the grid's middle row, with arms reaching 5 units
                // up and down from it.
                moveTo(10f * scale, 7f * scale)
                lineTo(15f * scale, 12f * scale)
                lineTo(10f * scale, 17f * scale)
            }
        drawPath(
            path = path,
            color = tint,
            style =
                Stroke(
                    width = STROKE_WEIGHT * scale,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
        )
    }
}

private const val GRID = 24f
private const val STROKE_WEIGHT = 1.9f
