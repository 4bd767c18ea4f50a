package com.zalvazo.components

/**
 * Disc sizes: side length and text size for each.
 */
enum class DiscSize(
    val side: Int,
    val text: Float,
) {
    /**
     * Text shrinks less than the side does: 9 against 19, versus 13.5 against 34.
     */
    SMALL(side = 19, text = 9f),
    REGULAR(side = 28, text = 11.5f),
    LARGE(side = 34, text = 13.5f),
}
