package com.zalvazo.theme

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zalvazo.R
import com.zalvazo.generated.Tokens

// ══════════════════════════════════════════════════════════════════
//  Font families — bundled in res/font/
// ══════════════════════════════════════════════════════════════════
//  Newsreader is used as one wght-500 (medium) instance for every
//  display step.
//  Figtree is shipped as Regular (400), SemiBold (600), Bold (700)
//  instances explicitly.
@OptIn(ExperimentalTextApi::class)
private val DisplayFamily = FontFamily(
    Font(R.font.newsreader,                       weight = androidx.compose.ui.text.font.FontWeight.Medium,
         variationSettings = androidx.compose.ui.text.font.FontVariation.Settings(androidx.compose.ui.text.font.FontVariation.weight(500))),
)
/**
 * One variable font file is registered three times. Each entry pins the wght axis, so the
 * requested FontWeight selects 400, 600 or 700.
 */
@OptIn(ExperimentalTextApi::class)
private val BodyFamily    = FontFamily(
    Font(R.font.figtree, weight = androidx.compose.ui.text.font.FontWeight.Normal,
         variationSettings = androidx.compose.ui.text.font.FontVariation.Settings(androidx.compose.ui.text.font.FontVariation.weight(400))),
    Font(R.font.figtree, weight = androidx.compose.ui.text.font.FontWeight.SemiBold,
         variationSettings = androidx.compose.ui.text.font.FontVariation.Settings(androidx.compose.ui.text.font.FontVariation.weight(600))),
    Font(R.font.figtree, weight = androidx.compose.ui.text.font.FontWeight.Bold,
         variationSettings = androidx.compose.ui.text.font.FontVariation.Settings(androidx.compose.ui.text.font.FontVariation.weight(700))),
)

// ══════════════════════════════════════════════════════════════════
//  TextStyle factory
// ══════════════════════════════════════════════════════════════════
/**
 * Detect whether a TextStyle wants tabular figures. The settings string
 * encodes them as a `tnum` feature token; we expose a fast substring
 * test rather than leaking the raw string through call sites.
 */
fun TextStyle.usesTabularFigures(): Boolean =
    fontFeatureSettings?.contains("tnum") == true

/**
 * Get a TextStyle for a typography step. All color comes from theme
 * components, never from this style — style only carries size,
 * weight, letter-spacing, line height and font feature settings
 * (tabular nums).
 */
fun typeStyle(step: TypeStep): TextStyle {
    val t = tokenFor(step)
    // Only the exact string "display" picks Newsreader. Any other value, including a different
    // case, falls back to Figtree.
    val family = if (t.family == "display") DisplayFamily else BodyFamily
    // Matching is on exact strings, so "400" and anything unrecognised become Normal.
    val weight = when (t.weight) {
        "500"  -> FontWeight.Medium
        "600"  -> FontWeight.SemiBold
        "700"  -> FontWeight.Bold
        else   -> FontWeight.Normal
    }
    // Tabular numerals are enabled for every step so columns of
    // numerals line up.
    val featureSettings = "tnum"
    // No color is set, so text picks up the surrounding content color. Size, tracking and line
    // height are all read as sp, so they scale with the user's font size setting.
    return TextStyle(
        fontSize           = t.size.sp,
        fontWeight         = weight,
        fontFamily         = family,
        fontFeatureSettings = featureSettings,
        letterSpacing      = t.tracking.sp,
        lineHeight         = t.lineHeight.sp,
    )
}

/** The same TextStyle, asked of the step itself: `TypeStep.BODY.typeStyle()`. */
@JvmName("typeStyleOf")
fun TypeStep.typeStyle(): TextStyle = typeStyle(this)

/**
 * Exhaustive over TypeStep, so a new step fails to compile until it is given a Tokens entry.
 */
private fun tokenFor(step: TypeStep): Tokens.TypeStep = when (step) {
    TypeStep.DISPLAY     -> Tokens.display
    TypeStep.DISPLAY_SM  -> Tokens.displaySm
    TypeStep.TITLE       -> Tokens.title
    TypeStep.BODY        -> Tokens.body
    TypeStep.BODY_SM     -> Tokens.bodySm
    TypeStep.LABEL       -> Tokens.label
    TypeStep.CAPTION     -> Tokens.caption
    TypeStep.EYEBROW     -> Tokens.eyebrow
}
