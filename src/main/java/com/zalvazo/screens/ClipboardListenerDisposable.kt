/*
 * Unregisters a clipboard primary-clip listener when the Compose effect is disposed, and skips the
 * call when no ClipboardManager was available.
 */
package com.zalvazo.screens

import android.content.ClipboardManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Drop the listener when the Composable leaves composition.
 */
internal class ClipboardListenerDisposable(
    private val `$clipboard`: ClipboardManager?,
    private val `$listener`: ClipboardManager.OnPrimaryClipChangedListener
) : DisposableEffectResult {
    override fun dispose() {
        if (`$clipboard` != null) {
            `$clipboard`.removePrimaryClipChangedListener(`$listener`)
        }
    }

}
