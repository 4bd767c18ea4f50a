package com.zalvazo.photos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Turns a chosen picture into two JPEGs: a square avatar, and a viewable
 * original scaled down to at most [ORIGINAL_LONG_EDGE] on its long edge.
 *
 * Both drop EXIF as a side effect of being re-encoded from pixels.
 */
object AvatarPicture {
    /** Upper bound for the long edge of the viewable original. */
    const val ORIGINAL_LONG_EDGE = 1024

    const val QUALITY = 85

    const val MIME_TYPE = "image/jpeg"

    /**
     * Null when the bytes are not a picture this phone can read, or when the
     * square crop comes out empty.
     */
    fun prepare(bytes: ByteArray, side: Int = 256): PreparedPicture? {
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // Orientation is applied before cropping, so the square and the size limit are measured on
        // the upright picture, where width and height may have swapped.
        val source = upright(decoded, bytes)

        val cut = SquareCrop.rect(source.width, source.height)
        if (cut.side <= 0) return null

        // side must be positive, because createBitmap rejects a zero or negative size.
        val avatar = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        Canvas(avatar).drawBitmap(
            source,
            Rect(cut.x, cut.y, cut.x + cut.side, cut.y + cut.side),
            RectF(0f, 0f, side.toFloat(), side.toFloat()),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )

        // This never enlarges. For example, 4000x3000 gives 1024/4000 = 0.256, so the result is
        // 1024x768. A 800x600 picture gets 1 and is kept as it is.
        val factor =
            minOf(
                1f,
                ORIGINAL_LONG_EDGE.toFloat() / maxOf(source.width, source.height),
            )
        val shown =
            if (factor < 1f) {
                // toInt truncates, so an edge can come out one pixel short of the exact product.
                val w = (source.width * factor).toInt()
                val h = (source.height * factor).toInt()
                Bitmap.createScaledBitmap(source, w, h, true)
            } else {
                source
            }

        return PreparedPicture(
            original = jpeg(shown),
            square = jpeg(avatar),
            side = side,
            mimeType = MIME_TYPE,
        )
    }

    private fun jpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it)
        }.toByteArray()

    /**
     * A gallery hands over pixels in whatever shape the sensor wrote them, plus
     * a note saying which way is up.  Ignoring the note is what puts a profile
     * picture on its side.  Re-encoding keeps the shape and drops the note, so
     * it has to be applied here first.
     */
    private fun upright(bitmap: Bitmap, bytes: ByteArray): Bitmap {
        val orientation =
            try {
                ExifInterface(ByteArrayInputStream(bytes))
                    .getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL,
                    )
            } catch (_: Exception) {
                // When EXIF can't be read, the picture is kept as decoded rather than failing the
                // whole prepare.
                return bitmap
            }

        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // postScale comes after postRotate, so the mirror is applied to the already rotated
            // image. Swapping the two calls gives a different result.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }

        // The output size comes from the transformed bounds, so the 90 and 270 cases swap width
        // and height.
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true,
        )
    }
}
