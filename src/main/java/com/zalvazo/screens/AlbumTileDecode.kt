package com.zalvazo.screens

import android.graphics.Bitmap
import com.zalvazo.photos.TileDecoder
import kotlinx.coroutines.CoroutineScope

    /** Coroutine body that decodes a tile's bytes at the given pixel size. */
    internal fun albumTileDecode(
        bytes: ByteArray,
        pixels: Int,
    ): suspend CoroutineScope.() -> Bitmap? = {
        TileDecoder.decode(bytes, pixels)
    }
