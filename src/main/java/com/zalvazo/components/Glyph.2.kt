package com.zalvazo.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import com.zalvazo.theme.localTheme

/**
 * Single-colour line icon rendered from a 24-unit viewBox, stroke 1.9.
 * [fill], when set, paints the path's interior beneath the stroke.
 * Decorative: its semantics are cleared, so where it stands alone the
 * caller must name it, or make it part of a `clearAndSetSemantics`
 * block that names the whole control.
 */
@Composable
fun GlyphIcon(
    glyph: Glyph,
    size: GlyphSize = GlyphSize.REGULAR,
    stroke: Color = localTheme.current.text3,
    fill: Color? = null,
) {
    // Parsed once per glyph; recomposition with the same glyph reuses the path instead of
    // reparsing the string.
    val path = remember(glyph) { PathParser().parsePathString(glyph.data).toPath() }

    Canvas(Modifier.size(size.side.dp).clearAndSetSemantics { }) {
        // Path data is on a 24-unit grid; scale it to the canvas.
        val factor = this.size.minDimension / 24f
        // Scaling about the origin maps 0..24 onto the canvas, and the 1.9 stroke scales with it:
        // on a 20px canvas the factor is 0.83 and the stroke about 1.6px.
        withTransform({ scale(factor, factor, Offset.Zero) }) {
            // Fill goes first so the stroke stays on top.
            fill?.let { drawPath(path, it) }
            drawPath(
                path = path,
                color = stroke,
                style = Stroke(width = 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}
