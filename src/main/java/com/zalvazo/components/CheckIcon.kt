/*
 * Draws a check mark as one round-capped stroked path, tinted with the theme accent and sized from
 * theme spacing by default; grid coordinates are scaled to the canvas at draw time.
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme

/**
 * The design's check mark on a 24-unit grid, drawn as a round-capped stroke
 * straight onto the Canvas. Decorative: it carries no semantics.
 */
@Composable
fun CheckIcon(
    tint: Color = LocalTheme.current.accent,
    size: Dp = LocalTheme.current.space.s4.dp,
) {
    Canvas(
        modifier =
            Modifier
                .size(size)
                .clearAndSetSemantics {},
    ) {
        // Grid units become pixels by dividing the shorter side by 24, so the mark stays square. A
        // 48-pixel canvas gives scale 2 and a 3.8-pixel stroke.
        val scale = this.size.minDimension / GRID
        val check =
            Path().apply {
                // Two segments: down-right to the elbow at (9.6, 16.4), then up-right to (18.4,
                // 7.6).
                moveTo(5.6f * scale, 12.4f * scale)
                lineTo(9.6f * scale, 16.4f * scale)
                lineTo(18.4f * scale, 7.6f * scale)
            }
        drawPath(
            path = check,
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

// The design's 24-unit viewBox and stroke width.
private const val GRID = 24f
private const val STROKE_WEIGHT = 1.9f
