package com.zalvazo.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

/**
 * Material theme for the vision sheet: colours taken from the app theme and text styles from
 * the app's type steps, with everything else left at Material's defaults.
 */
@Composable
fun VisionPalette(content: @Composable () -> Unit) {
    val theme = localTheme.current
    // copy keeps every colour role not named here from the enclosing scheme.
    val colors = MaterialTheme.colorScheme.copy(
        primary = theme.accentSolid,
        onPrimary = theme.onAccent,
        surface = theme.raised,
        onSurface = theme.text,
        surfaceVariant = theme.ground,
        onSurfaceVariant = theme.text2,
        outline = theme.line,
    )
    // Text styles not named here keep Material's defaults.
    val typography = Typography(
        bodyLarge = typeStyle(TypeStep.BODY),
        bodyMedium = typeStyle(TypeStep.BODY_SM),
        titleLarge = typeStyle(TypeStep.TITLE),
        headlineSmall = typeStyle(TypeStep.DISPLAY_SM),
        labelLarge = typeStyle(TypeStep.LABEL),
    )
    // Only the content passed in sees these colours and styles.
    MaterialTheme(colorScheme = colors, typography = typography, content = content)
}
