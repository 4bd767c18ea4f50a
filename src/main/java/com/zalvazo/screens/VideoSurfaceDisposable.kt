package com.zalvazo.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

/** Reports the last position, detaches the listener and releases the player when the surface leaves. */
class VideoSurfaceDisposable(
    private val player: ExoPlayer,
    private val listener: VideoSurfaceListener,
    private val latestOnLeave: State<(Long) -> Unit>,
    private val playerState: MutableState<ExoPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Position is read first, while the player is still usable.
        latestOnLeave.value(player.currentPosition)
        player.removeListener(listener)
        // Cleared before release, so the state stops handing out this player.
        playerState.value = null
        player.release()
    }
}
