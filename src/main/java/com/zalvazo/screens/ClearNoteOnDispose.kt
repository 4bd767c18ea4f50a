package com.zalvazo.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the shown note when the effect leaves composition.
 */
internal class ClearNoteOnDispose(private val model: AggregateViewModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts, so no note stays shown.
     */
    override fun dispose() = model.clearNote()
}
