/*
 * Computes the WCAG contrast ratio of two colours, lighter luminance over darker, so the result
 * runs from 1 to 21.
 */
package com.zalvazo.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

internal object Contrast {
    /** The WCAG contrast ratio between two colours. */
    fun ratio(a: Color, b: Color): Double {
        val luminanceA = a.luminance().toDouble()
        val luminanceB = b.luminance().toDouble()
        val hi = maxOf(luminanceA, luminanceB)
        val lo = minOf(luminanceA, luminanceB)
        // White against black gives (1 + 0.05) / (0 + 0.05) = 21.
        return (hi + 0.05) / (lo + 0.05)
    }
}
