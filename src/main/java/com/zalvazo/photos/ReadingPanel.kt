package com.zalvazo.photos

/**
 * Whether a person's reading has been given, and how much of it.
 */
sealed interface ReadingPanel {

    /** There is nothing to show. */
    data object None : ReadingPanel

    /** No coverage has been reported yet. */
    data object Unreported : ReadingPanel

    /** What will be read, out of how much. */
    data class Coverage(val read: Int, val total: Int) : ReadingPanel
}
