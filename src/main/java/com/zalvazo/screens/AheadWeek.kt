package com.zalvazo.screens

import com.zalvazo.net.AggregateEvent
import java.time.Instant

/** The answered aggregate rows, stamped with when they were asked for and
 *  when the answer arrived. */
data class AheadWeek(
    val rows: List<AggregateEvent>,
    val askedAt: Instant,
    /** When the answer to the request landed. */
    val answeredAt: Instant,
)
