/*
 * Draws an outlined eye on a Canvas: an almond outline, a pupil circle and, when crossed is true,
 * a diagonal slash. Every coordinate is written on a 24-unit grid and multiplied by one scale
 * factor, so the drawing keeps its proportions at the theme's s4 size. The semantics are cleared,
 * so accessibility services skip the icon.
 */
package com.zalvazo.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme

private const val GRID = 24f

/** Eye icon drawn on a 24-unit grid with stroke 1.9; crossed out when [crossed]. */
@Composable
internal fun EyeIcon(crossed: Boolean, color: Color = LocalTheme.current.text3) {
    val t = LocalTheme.current
    Canvas(
        modifier = Modifier
            .size(t.space.s4.dp)
            .clearAndSetSemantics { },
    ) {
        // The scale uses the shorter side, so the grid fits a non-square box too. For example, a
        // 16px canvas gives s ≈ 0.667 and a stroke width of about 1.27px.
        val s = size.minDimension / GRID
        val stroke = Stroke(
            width = 1.9f * s,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        val eye = Path().apply {
            // Four cubics trace the upper and lower arcs between (1,12) and (23,12), which peak at
            // y 4 and y 20 on the grid.
            moveTo(1f * s, 12f * s)
            cubicTo(1f * s, 12f * s, 5f * s, 4f * s, 12f * s, 4f * s)
            cubicTo(19f * s, 4f * s, 23f * s, 12f * s, 23f * s, 12f * s)
            cubicTo(23f * s, 12f * s, 19f * s, 20f * s, 12f * s, 20f * s)
            cubicTo(5f * s, 20f * s, 1f * s, 12f * s, 1f * s, 12f * s)
            close()
        }
        drawPath(
            path = eye,
            color = color,
            style = stroke,
        )
        drawCircle(
            color = color,
            radius = 3f * s,
            center = Offset(12f * s, 12f * s),
            style = stroke,
        )
        if (crossed) {
            // The slash runs from (3,3) to (21,21) and reuses the outline's stroke width, so its
            // weight matches the rest of the eye.
            drawLine(
                color = color,
                start = Offset(3f * s, 3f * s),
                end = Offset(21f * s, 21f * s),
                strokeWidth = stroke.width,
                cap = StrokeCap.Round,
            )
        }
    }
}
