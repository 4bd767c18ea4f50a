package com.zalvazo.screens

import android.graphics.Bitmap
import com.zalvazo.photos.TileDecoder

/** Decodes the page's full bitmap with a size bound of 2048. */
internal fun decodeLargeTile(bytes: ByteArray): Bitmap? =
    TileDecoder.decode(bytes, 2048)
