package com.zalvazo.screens

import android.graphics.Bitmap
import com.zalvazo.photos.TileDecoder

/** Decodes the page's preview bitmap with a size bound of 1024. */
internal fun decodeSmallTile(bytes: ByteArray): Bitmap? = TileDecoder.decode(bytes, 1024)
