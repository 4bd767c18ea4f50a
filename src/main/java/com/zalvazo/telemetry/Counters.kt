package com.zalvazo.telemetry

/** What the recorder did with incoming events.
 *  `droppedAtCapacity` counts events shed at capacity;
 *  `droppedUnsent` counts events dropped without being sent. */
data class Counters(
    val accepted: Int = 0,
    val rejected: Int = 0,
    val droppedAtCapacity: Int = 0,
    val droppedUnsent: Int = 0,
)
