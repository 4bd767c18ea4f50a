package com.zalvazo.components

/** Icon sizes in dp: 20 (regular), 15 (small), 13 (tiny). */
enum class GlyphSize(val side: Float) {
    /**
     * Side in dp; path data is scaled from 24 units.
     */
    REGULAR(20f),
    SMALL(15f),
    TINY(13f),
}
