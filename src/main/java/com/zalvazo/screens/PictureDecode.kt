package com.zalvazo.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes picture bytes for the screen: sampled down on decode and scaled so the longest edge
 * fits, and the box an inline picture takes before it has loaded.
 */
object PictureDecode {

    /** The width, in dp, of an inline picture. */
    const val BOX_WIDTH = 240

    /**
     * The bytes as a bitmap whose longest edge is at most [edge] pixels, or null when they do not
     * decode.
     */
    fun bitmap(bytes: ByteArray, edge: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Halves while the sampled picture would still be at least twice the edge, so the scaling
        // below never enlarges it.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= edge) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        decoded?.let { fit(it, edge) }
    } catch (_: Exception) {
        null
    } catch (_: OutOfMemoryError) {
        null
    }

    private fun fit(bitmap: Bitmap, edge: Int): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= edge) return bitmap
        val scale = edge.toFloat() / longest
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            maxOf(1, (bitmap.width * scale).toInt()),
            maxOf(1, (bitmap.height * scale).toInt()),
            true,
        )
        if (scaled !== bitmap) bitmap.recycle()
        return scaled
    }

    /**
     * The inline box, in dp: [BOX_WIDTH] wide and as tall as the picture's [aspectRatio] makes it,
     * kept between 120 and 320. An unknown ratio gives a 4:3 box.
     */
    fun box(aspectRatio: Float?): Pair<Int, Int> {
        val height = if (aspectRatio == null || aspectRatio <= 0f) BOX_WIDTH * 3 / 4 else (BOX_WIDTH / aspectRatio).toInt()
        return BOX_WIDTH to height.coerceIn(120, 320)
    }
}
