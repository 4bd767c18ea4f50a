package com.zalvazo.screens

import androidx.compose.ui.graphics.ImageBitmap

/* What the picture face may show. */
sealed interface TrackerPicture {
    /* Not wanted. */
    data object Hidden : TrackerPicture
    /**
     * Unavailable carries a message to show, unlike Hidden.
     */
    data object Loading : TrackerPicture
    data class Shown(val image: ImageBitmap) : TrackerPicture
    data class Unavailable(val message: String) : TrackerPicture
}
