/*
 * Decodes picture viewer bytes into a nullable Bitmap via PictureDecode.bitmap, passing 4096.
 */
package com.zalvazo.screens

import android.graphics.Bitmap

internal fun decodePictureViewerImage(bytes: ByteArray): Bitmap? = PictureDecode.bitmap(bytes, 4096)
