package com.zalvazo.theme

import android.os.Build
import android.view.Window
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat

/**
 * Paints the Window's system bars to match the chrome, per Mode.
 *
 * Below API 35 the bar colours are set directly; the icon appearance is set on every level.
 */
internal object SystemBars {
    /** What each bar is on, per chrome mode. */
    fun statusGround(mode: Mode): Color = colorFor(mode, Role.GROUND)

    fun navigationGround(mode: Mode): Color =
        colorFor(mode, Role.RAISED)

    // Dark icons when black contrasts with the ground at least as well as white does;
    // `>=` so a tie takes dark icons.
    fun darkIconsOn(ground: Color): Boolean =
        Contrast.ratio(Color.Black, ground) >= Contrast.ratio(Color.White, ground)

    /** Draws edge to edge and sets the bars' colours and icon appearance; navigation always uses the household ground. */
    fun apply(window: Window, mode: Mode = Mode.HOUSEHOLD) {
        // From here content draws behind the bars, so layouts must apply the insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val status = statusGround(mode)
        val navigation = navigationGround(Mode.HOUSEHOLD)

        // Bar colours are only set below API 35; from 35 the bars show what is drawn behind them.
        if (Build.VERSION.SDK_INT < 35) {
            window.statusBarColor = status.toArgb()
            window.navigationBarColor = navigation.toArgb()
        }

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // A "light" appearance means dark icons, so the contrast test feeds it directly.
        controller.isAppearanceLightStatusBars = darkIconsOn(status)
        controller.isAppearanceLightNavigationBars = darkIconsOn(navigation)
    }
}
