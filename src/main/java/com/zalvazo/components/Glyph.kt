/*
 * Draws single-colour line icons from SVG path strings. Each Glyph entry carries its path in the
 * 24-unit grid given by the companion constants. GlyphIcon parses the chosen entry's string and
 * sizes a Canvas from GlyphSize. It then scales the grid to the canvas, optionally fills the
 * shape, and strokes it on top with round caps and joins. The canvas drops its semantics, so any
 * accessible name has to come from the caller.
 */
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

// SVG path data for each icon.
enum class Glyph(val data: String) {
    /**
     * A string is not checked when the enum loads; it is only parsed when GlyphIcon first draws
     * that entry, so a malformed path shows up there.
     */
    MIC("M9 6a3 3 0 0 1 6 0v6a3 3 0 0 1-6 0V6M6 11v1a6 6 0 0 0 12 0v-1M12 18v3M9 21h6"),
    STOP("M7.4 6.4h9.2a1 1 0 0 1 1 1v9.2a1 1 0 0 1-1 1H7.4a1 1 0 0 1-1-1V7.4a1 1 0 0 1 1-1Z"),
    BELL("M12 3.8a5.5 5.5 0 0 0-5.5 5.5c0 5-2 6.5-2 6.5h15s-2-1.5-2-6.5A5.5 5.5 0 0 0 12 3.8ZM10.3 19a2 2 0 0 0 3.4 0"),
    /**
     * Under SVG path rules, extra coordinate pairs after a moveto are implicit linetos, so each M
     * here begins a two-point line.
     */
    HASH("M6.6 9h11M5.8 15h11M10.6 4.6 8.9 19.4M15.8 4.6 14.1 19.4"),
    LOCK("M7.8 10.4V8.1a4.2 4.2 0 0 1 8.4 0v2.3M6.4 10.4h11.2a1 1 0 0 1 1 1v7.3a1 1 0 0 1-1 1H6.4a1 1 0 0 1-1-1v-7.3a1 1 0 0 1 1-1Z"),
    /**
     * A leading lowercase moveto is absolute under SVG rules, because no current point exists yet;
     * the later pairs are relative linetos.
     */
    CHEV("m9.6 6 6 6-6 6"),
    CHEV_LEFT("m14.4 6-6 6 6 6"),
    // CHEV rotated 90°.
    CHEV_DOWN("m6 9.6 6 6 6-6"),
    PEOPLE("M3.6 20v-1.4a4 4 0 0 1 4-4h4a4 4 0 0 1 4 4V20M9.6 10.6a3.3 3.3 0 1 0 0-6.6 3.3 3.3 0 0 0 0 6.6M16.4 4.7a3.2 3.2 0 0 1 0 6.1M17.5 14.7a4 4 0 0 1 2.9 3.9V20"),
    SHIELD("M12 3.5 19 6v5.2c0 4-2.9 7.5-7 9.3-4.1-1.8-7-5.3-7-9.3V6l7-2.5Z"),
    SEND("M5 12h13M12.5 6.5 19 12l-6.5 5.5"),
    CLIP("M19.4 11.6 12.6 18.4a4.5 4.5 0 0 1-6.4-6.4l7.6-7.6a3 3 0 0 1 4.2 4.2l-7.6 7.6a1.5 1.5 0 0 1-2.1-2.1l6.6-6.6"),
    PASTE("M8.6 5.4H6.6a1 1 0 0 0-1 1v12a1 1 0 0 0 1 1h10.8a1 1 0 0 0 1-1v-12a1 1 0 0 0-1-1h-2M9.6 3.6h4.8a1 1 0 0 1 1 1v1.8a1 1 0 0 1-1 1H9.6a1 1 0 0 1-1-1V4.6a1 1 0 0 1 1-1Z"),
    CHECK("m5.6 12.4 4 4 8.8-8.8"),
    PLUS("M12 5.6v12.8M5.6 12h12.8"),
    DOWN("M12 5.4v12.4M6.6 12.8 12 18.2l5.4-5.4"),
    HOME("M4 10.5 12 4l8 6.5v8.4a1 1 0 0 1-1 1h-4v-5.6H9v5.6H5a1 1 0 0 1-1-1Z"),
    CAL("M5 6.6h14a1 1 0 0 1 1 1V19a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V7.6a1 1 0 0 1 1-1ZM8 4.2v4.2M16 4.2v4.2M4 10.6h16"),
    CART("M3.6 4.6h2.2l2.3 10.3h9.1l2-7.1H7.2M9.6 19.4h.01M16.6 19.4h.01"),
    MAIL("M4.4 6.6h15.2a1 1 0 0 1 1 1V17a1 1 0 0 1-1 1H4.4a1 1 0 0 1-1-1V7.6a1 1 0 0 1 1-1ZM3.7 7.3 12 13l8.3-5.7"),
    CARD("M4.4 6.4h15.2a1 1 0 0 1 1 1v9.2a1 1 0 0 1-1 1H4.4a1 1 0 0 1-1-1V7.4a1 1 0 0 1 1-1ZM3.4 10.6h17.2M6.8 14.6h3"),
    BOLT("M13.4 3.6 6.2 13.2h5L10.6 20.4 17.8 10.8h-5Z"),
    PHOTO("M5 5h14a1 1 0 0 1 1 1v12a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1ZM4.3 16.4 9 11.7l3.4 3.4 2.6-2.6 4.7 4.7M15.4 9.1h.01"),
    EYE_OFF("M4.2 4.4 19.8 19.6M9.9 6.1A8.5 8.5 0 0 1 12 5.9c4.4 0 7.4 3.4 8.4 5-.4.7-1.3 1.9-2.6 3M15.2 15.1A8.8 8.8 0 0 1 12 18.1c-4.4 0-7.4-3.4-8.4-5C4.1 12.2 5.3 10.6 7.2 9.3M10.3 10.4a2.3 2.3 0 0 0 3.2 3.2"),
    INFO("M12 20.4a8.4 8.4 0 1 0 0-16.8 8.4 8.4 0 0 0 0 16.8ZM12 11v5.4M12 7.7h.01"),
    SLIDERS("M4 8h9.4M17.4 8h2.6M4 16h3M11 16h9M15.4 5.4v5.2M9 13.4v5.2"),
    ALERT("M12 8.6v4.8M12 16.6h.01M10.7 4.5 3.5 17.2a1.5 1.5 0 0 0 1.3 2.2h14.4a1.5 1.5 0 0 0 1.3-2.2L13.3 4.5a1.5 1.5 0 0 0-2.6 0Z"),
    CLOSE("M6.4 6.4 17.6 17.6M17.6 6.4 6.4 17.6"),
    FORK("M12 20v-6M12 14 7 8M12 14l5-6M7 8h.01M17 8h.01"),
    LIST("M9 6.6h10.4M9 12h10.4M9 17.4h10.4M4.6 6.6h.01M4.6 12h.01M4.6 17.4h.01"),
    PIN("M12 20.4c0 0-6.2-5.6-6.2-10.2a6.2 6.2 0 0 1 12.4 0c0 4.6-6.2 10.2-6.2 10.2ZM12 12.4a2.2 2.2 0 1 0 0-4.4 2.2 2.2 0 0 0 0 4.4Z"),
    SUITCASE("M5 7.6h14a1 1 0 0 1 1 1v9.8a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V8.6a1 1 0 0 1 1-1ZM9 7.6v-2a1 1 0 0 1 1-1h4a1 1 0 0 1 1 1v2M8.4 7.6v11.8M15.6 7.6v11.8"),
    RECEIPT("M6 3.6h12v16.8l-2-1.4-2 1.4-2-1.4-2 1.4-2-1.4-2 1.4ZM9 8h6M9 11.6h6M9 15.2h3.6"),
    STAR("M12 4.2l2.4 4.9 5.4.8-3.9 3.8.9 5.4L12 16.6l-4.8 2.5.9-5.4-3.9-3.8 5.4-.8Z"),
    SUN("M12 15.6a3.6 3.6 0 1 0 0-7.2 3.6 3.6 0 0 0 0 7.2ZM12 3.6v1.8M12 18.6v1.8M3.6 12h1.8M18.6 12h1.8M6.1 6.1l1.3 1.3M16.6 16.6l1.3 1.3M6.1 17.9l1.3-1.3M16.6 7.4l1.3-1.3"),
    CLOUD("M7.4 18.4h9.4a3.8 3.8 0 0 0 .6-7.6 5.4 5.4 0 0 0-10.4 1.2 3.2 3.2 0 0 0 .4 6.4Z"),
    RAIN("M7.4 15h9.4a3.6 3.6 0 0 0 .6-7.2 5.2 5.2 0 0 0-10 1.2 3 3 0 0 0 0 6ZM8.6 18l-.8 2M12.4 18l-.8 2M16.2 18l-.8 2"),
    SNOW("M7.4 15h9.4a3.6 3.6 0 0 0 .6-7.2 5.2 5.2 0 0 0-10 1.2 3 3 0 0 0 0 6ZM8.6 18.6h.01M12 19.6h.01M15.4 18.6h.01"),
    STORM("M7.4 15h9.4a3.6 3.6 0 0 0 .6-7.2 5.2 5.2 0 0 0-10 1.2 3 3 0 0 0 0 6ZM12.6 15.4l-2 3h2.8l-2 3"),
    FOG("M5 9h14M4 13h16M6 17h12"),
    PLAY("M8.4 5.8v12.4a.8.8 0 0 0 1.2.7l9.6-6.2a.8.8 0 0 0 0-1.4L9.6 5.1a.8.8 0 0 0-1.2.7Z"),
    SHARE("M12 14.6V3.8M8 7.4l4-3.8 4 3.8M8.4 10.4H6.6a1 1 0 0 0-1 1v7.8a1 1 0 0 0 1 1h10.8a1 1 0 0 0 1-1v-7.8a1 1 0 0 0-1-1h-1.8"),
    REPLY("M9.8 7.2 4.8 12l5 4.8M5.2 12h8.4a5.6 5.6 0 0 1 5.6 5.6v.8"),
    THREADS("M4.6 5h10.2a1 1 0 0 1 1 1v6.4a1 1 0 0 1-1 1H9.2l-3.4 2.8v-2.8H4.6a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1ZM18.4 9.4h1a1 1 0 0 1 1 1v6.4a1 1 0 0 1-1 1h-1.2v2.8l-3.4-2.8h-4.6a1 1 0 0 1-1-1v-.8"),
    /**
     * Each 0.01-unit segment is almost zero length, but the round cap used in GlyphIcon turns it
     * into a dot about one stroke width across.
     */
    MORE("M6 12h.01M12 12h.01M18 12h.01");

    /**
     * GlyphIcon reads these two values; paths are authored against GRID, so changing it without
     * rescaling every string would misplace all icons.
     */
    companion object {
        /** The paths are drawn on a 24x24 grid. */
        const val GRID = 24f

        /** Stroke width in grid units. */
        const val STROKE_WEIGHT = 1.9f
    }
}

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
    tint: Color = localTheme.current.text3,
    fill: Color? = null,
) {
    // Keyed on glyph alone, so a new tint, fill or size reuses the parsed path and only a
    // different entry reparses.
    val path = remember(glyph) { PathParser().parsePathString(glyph.data).toPath() }

    // The empty block clears this node's semantics and everything merged below it, leaving it
    // invisible to accessibility services.
    Canvas(Modifier.size(size.side.dp).clearAndSetSemantics { }) {
        // Path data is on a 24-unit grid; scale it to the canvas.
        val factor = this.size.minDimension / Glyph.GRID
        // Scaling about the origin maps grid point (0,0) to the canvas corner. Using minDimension
        // keeps the icon uniform if the canvas is not square: a 48×40 px canvas gives a factor of
        // 40/24 ≈ 1.67.
        withTransform({ scale(factor, factor, Offset.Zero) }) {
            // Drawn before the stroke so the outline stays on top of the interior colour.
            fill?.let { drawPath(path, it) }
            // The stroke width is set in grid units because it is drawn inside the transform. With
            // a factor of 2, the 1.9 weight comes out as 3.8 px, so line thickness grows with icon
            // size.
            drawPath(
                path = path,
                color = tint,
                style = Stroke(width = Glyph.STROKE_WEIGHT, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}
