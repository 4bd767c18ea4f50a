package com.zalvazo.net

/** One frame read off an answer stream by [SseReader]. */
sealed interface SseFrame {
    /** The assistant woke up. */
    data object BobbyWakes : SseFrame

    /** The assistant parked. */
    data object BobbyParks : SseFrame

    /** An answer event, decoded by [AnswerFrames]. */
    data class Event(val event: AnswerEvent) : SseFrame
}

/** One server-sent event as it came off the wire: its name, when it has one, and its data. */
data class SseEvent(val event: String?, val data: String)
