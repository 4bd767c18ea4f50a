/*
 * Holds either no event or exactly one AggregateEvent, as a sealed two-case result.
 */
package com.zalvazo.screens

import com.zalvazo.net.AggregateEvent

sealed interface CalendarAhead {
    data object None : CalendarAhead

    data class Next(
        val event: AggregateEvent,
    ) : CalendarAhead
}
