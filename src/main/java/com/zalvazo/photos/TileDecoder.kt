package com.zalvazo.photos

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** The shared decoder: downsample to roughly the displayed size regardless of source
 *  resolution (`inSampleSize` stays a power of two so the decode is fast) and cache
 *  presentation-size bitmaps in a small byte-bounded LRU. */
object TileDecoder {

    /**
     * Byte budget for cached bitmaps, measured by Bitmap.byteCount, not by entry count.
     */
    private const val BUDGET = 48L * 1024 * 1024

    /** household/hash@pixels -> decoded bitmap; guarded by the @Synchronized methods
     *  below (never held across the decode itself). */
    private val memory = LinkedHashMap<String, Bitmap>(64, 0.75f, true)
    private var held = 0L

    @Synchronized
    fun cached(household: String, hash: String, pixels: Int): Bitmap? = memory["$household/$hash@$pixels"]

    @Synchronized
    fun remember(household: String, hash: String, pixels: Int, bitmap: Bitmap) {
        // put returns the bitmap it replaced; its bytes come off first so a re-cached key isn't
        // counted twice.
        memory.put("$household/$hash@$pixels", bitmap)?.let { held -= it.byteCount }
        held += bitmap.byteCount
        // The map is in access order, so iteration starts at the least recently used entry. A
        // single bitmap above the budget empties the map, itself included.
        val it = memory.entries.iterator()
        while (held > BUDGET && it.hasNext()) {
            held -= it.next().value.byteCount
            it.remove()
        }
    }

    @Synchronized
    fun clear() {
        memory.clear()
        // held must stay equal to the summed byteCount of the entries.
        held = 0
    }

    /** Decodes [bytes] downsampled so the longest side is ~[pixels]; inSampleSize stays a
     *  power of two (fast decode) and a final exact scale lands on [pixels]. Null if the
     *  bytes are not decodable. */
    fun decode(bytes: ByteArray, pixels: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A bounds-only pass allocates no pixels; unreadable headers leave the dimensions
        // non-positive.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= pixels) sample *= 2
        val full = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null

        val longest = maxOf(full.width, full.height)
        // Sampling already reached the target, so no second copy is made.
        if (longest <= pixels) return full

        // E.g. 3000x2000 at pixels 1000: sample 2 gives 1500x1000, factor 0.667 gives 1000x666.
        val factor = pixels.toFloat() / longest
        return Bitmap.createScaledBitmap(
            full,
            (full.width * factor).toInt().coerceAtLeast(1),
            (full.height * factor).toInt().coerceAtLeast(1),
            true,
        )
    }
}
