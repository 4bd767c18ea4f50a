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
import com.zalvazo.theme.LocalTheme

// The send icon: a forward shaft with an open chevron head, both stroked.
// Drawn on the 24-grid at a 1.9-unit round stroke and sized s5.

private const val GRID = 24f
private const val STROKE_WEIGHT = 1.9f

@Composable
fun SendIcon(color: Color = LocalTheme.current.accentText) {
    val theme = LocalTheme.current
    Canvas(
        Modifier
            .size(Dp(theme.space.s5.toFloat()))
            .clearAndSetSemantics {
                // Decorative: no semantics of its own.
            },
    ) {
        // One unit is the shorter side over 24. At 48 px that is 2, so the stroke is 3.8 px.
        val unit = size.minDimension / GRID
        val stroke = Stroke(
            width = unit * STROKE_WEIGHT,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        val shaft = Path().apply {
            moveTo(5f * unit, 12f * unit)
            // The shaft stops at x 18, short of the tip at 19. Its round cap adds half of 1.9, so
            // it reaches 18.95 and stays under the chevron tip.
            lineTo(18f * unit, 12f * unit)
        }
        val chevron = Path().apply {
            moveTo(12.5f * unit, 6.5f * unit)
            lineTo(19f * unit, 12f * unit)
            lineTo(12.5f * unit, 17.5f * unit)
        }
        drawPath(path = shaft, color = color, style = stroke)
        drawPath(path = chevron, color = color, style = stroke)
    }
}
