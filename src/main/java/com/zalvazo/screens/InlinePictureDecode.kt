/*
 * Decodes inline picture bytes into a nullable Bitmap via PictureDecode.bitmap, passing 900.
 */
package com.zalvazo.screens

import android.graphics.Bitmap

internal fun decodeInlinePicture(bytes: ByteArray): Bitmap? = PictureDecode.bitmap(bytes, 900)
