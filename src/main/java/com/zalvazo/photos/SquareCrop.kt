package com.zalvazo.photos

import kotlin.math.min

/**
 * The largest centred square that fits in a picture.
 */
internal object SquareCrop {

    /** Where the square is and how long its side is, in the picture's own pixels. */
    data class Rect(val x: Int, val y: Int, val side: Int)

    fun rect(width: Int, height: Int): Rect {
        /**
         * Negative sizes give side 0.
         */
        val side = min(width, height).coerceAtLeast(0)
        /**
         * A 400×300 picture gives side 300 at x 50, y 0.
         */
        return Rect(x = (width - side) / 2, y = (height - side) / 2, side = side)
    }
}
