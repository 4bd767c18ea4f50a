/*
 * Four cases a render can take; only Loading carries no data, while the others each hold one
 * value.
 */
package com.zalvazo.screens

import com.zalvazo.net.TrackerRow

/* What the face is to render. */
sealed interface TrackerFace {
    data object Loading : TrackerFace
    data class Error(val message: String) : TrackerFace
    data class Note(val message: String) : TrackerFace
    data class Rows(val rows: List<TrackerRow>) : TrackerFace
}
