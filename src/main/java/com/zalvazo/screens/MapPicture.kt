package com.zalvazo.screens

import androidx.compose.ui.graphics.ImageBitmap

/**
 * What a viewer's map picture resolves to:
 *
 * - [Loading]: the picture has not arrived yet
 * - [Shown]: the picture arrived
 * - [Unavailable]: no picture can be shown
 */
sealed class MapPicture {
    data object Loading : MapPicture()
    /**
     * Only Shown carries a bitmap to draw.
     */
    data class Shown(val image: ImageBitmap) : MapPicture()
    data object Unavailable : MapPicture()
}
