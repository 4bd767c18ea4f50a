/*
 * Holds the video source, player slot and latest callbacks, and when run as a disposable effect
 * delegates to videoSurfaceEffect, returning its result for Compose to dispose.
 */
package com.zalvazo.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

/** Disposable effect of the video surface; forwards its captured state to the effect body. */
class AlbumViewerLambda22(
    val context: Context,
    val source: VideoSource,
    val latestOnError: State<(Int?, Long) -> Unit>,
    val playerState: MutableState<ExoPlayer?>,
    val latestOnLeave: State<(Long) -> Unit>,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The callbacks arrive as State holders, so VideoSurfaceListener and VideoSurfaceDisposable
     * read their current value when an error or leave happens, not when the effect started.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        return videoSurfaceEffect(context, source, latestOnError, playerState, latestOnLeave, effectScope)
    }
}
