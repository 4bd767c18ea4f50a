/*
 * Suspending wrapper that passes context, file name and bytes to PictureShare.share.
 */
package com.zalvazo.screens

import android.content.Context

internal suspend fun sharePictureFile(context: Context, name: String, bytes: ByteArray) {
    PictureShare.share(context, name, bytes)
}
