package com.zalvazo.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Makes picked pictures web-safe. Kind and extension follow the bytes, not the declared MIME type.
 * Formats outside [PASS_THROUGH] convert to JPEG on-device; anything that cannot be decoded is
 * kept as it is.
 */
internal object LibraryPicture {
    /** Image types passed through unchanged. */
    val PASS_THROUGH = setOf("image/gif", "image/jpeg", "image/png", "image/webp")

    // Longest edge, in pixels, of a converted picture.
    const val CONVERTED_LONG_EDGE = 4096

    fun webSafe(file: PickedFile, convert: (ByteArray) -> ByteArray? = ::jpeg): PickedFile {
        val kind = PictureBytes.kindOf(file.bytes)
        // Kind detected from the bytes wins; the declared MIME type is used only when the bytes
        // are not recognised.
        val mime = kind?.mimeType ?: file.mimeType
        if (!mime.startsWith("image/")) return file
        if (mime in PASS_THROUGH)
            // Copies only when the detected type differs from the declared one; the filename is
            // kept as it is.
            return if (mime == file.mimeType) file else PickedFile(file.filename, mime, file.bytes)
        return convert(file.bytes)?.let { PickedFile(renamed(file.filename, "jpg"), "image/jpeg", it) }
            ?: file // conversion failed: keep the original
    }

    // "IMG_0001.HEIC" → "IMG_0001.jpg".
    fun renamed(filename: String, extension: String): String {
        val dot = filename.lastIndexOf('.')
        // A leading dot is not an extension: ".heic" becomes ".heic.jpg", and a blank name becomes
        // "photo.jpg".
        val stem = if (dot > 0) filename.substring(0, dot) else filename.ifBlank { "photo" }
        return "$stem.$extension"
    }

    /**
     * Returns null on any decode or encode failure, including running out of memory.
     */
    fun jpeg(bytes: ByteArray): ByteArray? = try {
        val bitmap = if (android.os.Build.VERSION.SDK_INT >= 28) {
            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val longEdge = maxOf(info.size.width, info.size.height)
                if (longEdge > CONVERTED_LONG_EDGE) {
                    // 8000x6000 gives scale 0.512, so the target is 4096x3072.
                    val scale = CONVERTED_LONG_EDGE.toDouble() / longEdge
                    decoder.setTargetSize(
                        maxOf(1, (info.size.width * scale).toInt()),
                        maxOf(1, (info.size.height * scale).toInt()))
                }
                // Software allocation for the JPEG encode below.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            var sample = 1
            // Halves per step: a 10000-pixel edge gives sample 4, so 2500. Failed bounds leave a
            // negative size, so sample stays 1.
            while (maxOf(options.outWidth, options.outHeight) / sample > CONVERTED_LONG_EDGE) sample *= 2
            BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        }
        bitmap?.let {
            val out = ByteArrayOutputStream()
            it.compress(Bitmap.CompressFormat.JPEG, 90, out)
            // The bitmap is not used after encoding, so its pixels are freed at once.
            it.recycle()
            out.toByteArray()
        }
    } catch (e: Exception) { null } catch (e: OutOfMemoryError) { null }
}
