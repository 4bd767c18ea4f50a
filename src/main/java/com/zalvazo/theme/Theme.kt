package com.zalvazo.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.zalvazo.generated.Tokens

/** Names of all color roles; the same for every mode. */
fun roleNames(mode: Mode): List<String> = Role.entries.map(Role::name)

/**
 * Only the low 24 bits are read, as 0xRRGGBB. Any higher bits are dropped and the result is always
 * fully opaque. For example, 0x1A2B3C gives r=26, g=43, b=60.
 */
private fun colorFromRgb(rgb: Long): Color {
    val r = ((rgb shr 16) and 0xFF).toInt()
    val g = ((rgb shr  8) and 0xFF).toInt()
    val b = ( rgb         and 0xFF).toInt()
    return Color(r, g, b)
}

/** Resolve a Compose [Color] for the given role in the given mode. */
fun colorFor(mode: Mode, role: Role): Color {
    val mc = modeColors(mode)
    // The when is exhaustive over Role, so a new role will not compile until it is mapped to a
    // Tokens field here.
    val rgb = when (role) {
        Role.GROUND       -> mc.ground
        Role.RAISED       -> mc.raised
        Role.LINE         -> mc.line
        Role.TEXT         -> mc.text
        Role.TEXT2        -> mc.text2
        Role.TEXT3        -> mc.text3
        Role.ACCENT       -> mc.accent
        Role.ACCENT_TEXT  -> mc.accentText
        Role.ACCENT_SOLID -> mc.accentSolid
        Role.ON_ACCENT    -> mc.onAccent
        Role.CHIP_FILL    -> mc.chipFill
        Role.COLLAR       -> mc.collar
        Role.SAFE         -> mc.safe
        Role.DANGER       -> mc.danger
    }
    return colorFromRgb(rgb)
}

/**
 * Every Mode must pick a Tokens.ModeColors set, so a new mode fails to compile here until one is
 * added.
 */
private fun modeColors(mode: Mode): Tokens.ModeColors = when (mode) {
    Mode.HOUSEHOLD -> Tokens.household
    Mode.CHAT      -> Tokens.chat
}

/**
 * Resolves all fourteen roles on each call; nothing is cached.
 */
private fun themeColorsFor(mode: Mode): ThemeColors = ThemeColors(
    ground      = colorFor(mode, Role.GROUND),
    raised      = colorFor(mode, Role.RAISED),
    line        = colorFor(mode, Role.LINE),
    text        = colorFor(mode, Role.TEXT),
    text2       = colorFor(mode, Role.TEXT2),
    text3       = colorFor(mode, Role.TEXT3),
    accent      = colorFor(mode, Role.ACCENT),
    accentText  = colorFor(mode, Role.ACCENT_TEXT),
    accentSolid = colorFor(mode, Role.ACCENT_SOLID),
    onAccent    = colorFor(mode, Role.ON_ACCENT),
    chipFill    = colorFor(mode, Role.CHIP_FILL),
    collar      = colorFor(mode, Role.COLLAR),
    safe        = colorFor(mode, Role.SAFE),
    danger      = colorFor(mode, Role.DANGER),
)

/** All theme colors resolved to Compose [Color] for one mode. */
fun themeFor(mode: Mode): ThemeColors = themeColorsFor(mode)

/** Composition local for component access to the mode's resolved colors. */
val LocalTheme: ProvidableCompositionLocal<ThemeColors> =
    staticCompositionLocalOf { themeColorsFor(Mode.HOUSEHOLD) }

/** The same composition local under the lower-case name many components read it by. */
@get:JvmName("localTheme")
val localTheme: ProvidableCompositionLocal<ThemeColors> = LocalTheme

/**
 * Root theme wrapper. Wraps MaterialTheme with colorScheme configured
 * from Tokens per role, and exposes Zalvazo's [ThemeColors] via
 * [LocalTheme] for components that need direct token access.
 */
@Composable
fun ZalvazoTheme(mode: Mode, content: @Composable () -> Unit) {
    // Both values are resolved from the same mode, so MaterialTheme and LocalTheme agree on every
    // shared color.
    val zalvazo = themeColorsFor(mode)
    val m3 = materialColorsFor(mode)
    MaterialTheme(colorScheme = m3) {
        // Nested inside MaterialTheme so these locals apply to content. Text with no explicit
        // color falls back to the TEXT role, since typeStyle sets no color.
        CompositionLocalProvider(
            LocalTheme provides zalvazo,
            LocalContentColor provides zalvazo.text,
        ) {
            content()
        }
    }
}

/**
 * Map Zalvazo tokens → Material 3 ColorScheme in one place.
 * If the mockup adds a new role, add one mapping here.
 */
fun materialColorsFor(mode: Mode): ColorScheme {
    val r = themeColorsFor(mode)
    // CHAT builds on the dark defaults and every other mode on light. Any scheme field not
    // overridden below keeps that base's value.
    val base = if (mode == Mode.CHAT) darkColorScheme() else lightColorScheme()
    // Inverse surfaces borrow the opposite mode's GROUND and TEXT. The on-colors for primary,
    // secondary, tertiary and error all reuse GROUND.
    return base.copy(
        primary               = r.accentText,
        onPrimary             = r.ground,
        primaryContainer      = r.accentSolid,
        onPrimaryContainer    = r.onAccent,

        secondary             = r.accentText,
        onSecondary           = r.ground,
        secondaryContainer    = r.chipFill,
        onSecondaryContainer  = r.text,

        tertiary              = r.accentText,
        onTertiary            = r.ground,
        tertiaryContainer     = r.chipFill,
        onTertiaryContainer   = r.text,

        background            = r.ground,
        onBackground          = r.text,
        surface               = r.ground,
        onSurface             = r.text,
        surfaceVariant        = r.raised,
        onSurfaceVariant      = r.text2,
        inverseSurface        = colorFor(if (mode == Mode.CHAT) Mode.HOUSEHOLD else Mode.CHAT, Role.GROUND),
        inverseOnSurface      = colorFor(if (mode == Mode.CHAT) Mode.HOUSEHOLD else Mode.CHAT, Role.TEXT),

        error                 = r.danger,
        onError               = r.ground,
        errorContainer        = r.raised,
        onErrorContainer      = r.danger,

        outline               = r.text2,
        outlineVariant        = r.line,

        surfaceBright         = r.raised,
        surfaceDim            = r.ground,
        surfaceContainerLowest = r.raised,
        surfaceContainerLow   = r.raised,
        surfaceContainer      = r.ground,
        surfaceContainerHigh  = r.raised,
        surfaceContainerHighest = r.raised,
    )
}
