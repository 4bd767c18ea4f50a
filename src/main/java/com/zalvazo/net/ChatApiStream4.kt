package com.zalvazo.net

/**
 * Feeds one line through the SseReader; once a frame is complete it is decoded and passed to [onEvent].
 */
class ChatApiStream4(
    private val reader: SseReader,
    private val onEvent: suspend (AnswerEvent) -> Unit,
) {
    suspend fun feed(line: String) {
        val frame = reader.feed(line)
        // Null means no frame is complete yet, so most lines emit nothing.
        if (frame != null) onEvent(AnswerFrames.decode(frame))
    }
}
