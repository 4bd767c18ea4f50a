/*
 * Lays out three slot lists as a column: the composer is measured first against the full height,
 * the header against what the composer leaves, and the transcript at exactly the remainder.
 * Headers stack from the top, the transcript sits right below them, and composers stack so they
 * end at the bottom edge.
 */
package com.zalvazo.screens

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints

internal object ColumnMeasurePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // Takes the first three content lists in order, and throws if fewer than three are given.
        val (headerM, transcriptM, composerM) = measurables
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // Sets minimum and maximum width to the layout width, so every slot gets the full width.
        val anyWidth = Constraints(width, width)

        // Composer first; the header gets what it leaves, the transcript the rest.
        val composers = composerM.map { m ->
            m.measure(anyWidth.copy(maxHeight = height))
        }
        val composerH = composers.sumOf { it.height }

        val headers = headerM.map { m ->
            m.measure(anyWidth.copy(maxHeight = (height - composerH).coerceAtLeast(0)))
        }
        val headerH = headers.sumOf { it.height }

        // For example, a height of 800 with a 120 composer and a 100 header gives a fixed 580
        // transcript at y 100 and the composer at y 680.
        val transcripts = transcriptM.map { m ->
            m.measure(
                Constraints.fixed(width, (height - headerH - composerH).coerceAtLeast(0)),
            )
        }

        return layout(width, height) {
            var y = 0
            headers.forEach {
                it.placeRelative(0, y)
                y += it.height
            }
            transcripts.forEach { it.placeRelative(0, headerH) }
            y = height - composerH
            composers.forEach {
                it.placeRelative(0, y)
                y += it.height
            }
        }
    }
}
