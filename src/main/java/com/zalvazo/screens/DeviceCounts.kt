package com.zalvazo.screens

/** The strip's tallies. Total is derived, never stored. */
data class DeviceCounts(val stored: Int = 0, val waiting: Int = 0, val failed: Int = 0) {
    /**
     * Summed on each read, so it always matches the three tallies.
     */
    val total: Int get() = stored + waiting + failed
}
