package com.zalvazo.screens

import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Reports player errors with their HTTP status and the current playback position. */
class VideoSurfaceListener internal constructor(
    private val player: ExoPlayer,
    private val latestOnError: State<(Int?, Long) -> Unit>,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // The callback is read from State when the error fires, and the status may be null.
        latestOnError.value(httpStatus(error), player.currentPosition)
    }
}
