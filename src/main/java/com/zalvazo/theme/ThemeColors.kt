package com.zalvazo.theme

import androidx.compose.ui.graphics.Color
import com.zalvazo.generated.Tokens

/**
 * One colour per Role. Radius, space and hitMin have defaults that do not depend on the mode, so
 * only the colours need supplying per mode.
 */
data class ThemeColors(
    // Surfaces
    val ground: Color,
    val raised: Color,
    val line: Color,
    // Content
    val text: Color,
    val text2: Color,
    val text3: Color,
    // The accent
    val accent: Color,
    /** The accent as used for text. */
    val accentText: Color,
    // The fill, and the ink on it.
    val accentSolid: Color,
    val onAccent: Color,
    // Tints of the accent, and the semantic colours.
    val chipFill: Color,
    val collar: Color,
    val safe: Color,
    val danger: Color,
    // Mode-independent sizes; 44 is the minimum hit size.
    val radius: Tokens.Radius = Tokens.radius,
    val space: Tokens.Space = Tokens.space,
    val hitMin: Double = 44.0
)
