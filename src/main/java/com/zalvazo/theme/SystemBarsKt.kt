@file:JvmName("SystemBarsKt")

package com.zalvazo.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The chrome modes the app has currently entered, top of stack winning.
 * `null` where nothing provides it, in which case ChromeMode does nothing.
 */
val LocalChromeModes = staticCompositionLocalOf<ChromeModes?> { null }

/**
 * Puts [mode] on the chrome while this is composed; leaving the composition removes it again.
 */
@Composable
fun ChromeMode(mode: Mode) {
    // With no provider, nothing is installed and the chrome stays as it was.
    val modes = LocalChromeModes.current ?: return
    // One key per installation, so two installations of the same mode enter and leave separately.
    val key = remember { Object() }
    // A change of mode disposes first, removing the old entry, then re-installs, so the new mode
    // goes on top.
    DisposableEffect(modes, mode) {
        modes.appeared(key, mode)
        onDispose { modes.gone(key) }
    }
}
