package com.zalvazo.screens

import androidx.compose.runtime.DisposableEffectResult
import com.zalvazo.speech.OnDeviceDictation

/** Closes the dictation engine when the effect leaves the composition. */
class DictationDisposable(private val speech: OnDeviceDictation) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, and also before it restarts on changed keys.
     */
    public override fun dispose() {
        this.speech.close()
    }
}
