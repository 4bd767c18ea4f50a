package com.zalvazo.screens

/**
 * Where setting or removing your picture stands: nothing under way, a picture going up or coming
 * down, or a failure with the sentence to show.
 */
sealed interface PictureState {
    data object Idle : PictureState

    data object Uploading : PictureState

    data class Failed(val message: String) : PictureState
}
