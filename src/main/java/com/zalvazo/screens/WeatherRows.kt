package com.zalvazo.screens

/**
 * Only the first [VISIBLE] homes are listed; the rest ride a "+N more" line.
 */
object WeatherRows {
    const val VISIBLE = 3

    /**
     * With five homes, the first three show and overflow(5) returns 2.
     */
    fun <T> shown(homes: List<T>): List<T> =
        if (homes.size > VISIBLE) homes.take(VISIBLE) else homes

    /** The "+N more" remainder, or `null` when every home already shows. */
    fun overflow(count: Int): Int? = if (count > VISIBLE) count - VISIBLE else null

    /** The overflow line's wording. */
    fun moreLabel(count: Int): String = "+{count} more".replace("{count}", count.toString())
}
