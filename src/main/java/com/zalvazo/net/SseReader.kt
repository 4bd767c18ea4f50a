package com.zalvazo.net

/**
 * Reads a server-sent-events stream one line at a time. A blank line ends
 * an event: the assistant's wake and park events become
 * [SseFrame.BobbyWakes] and [SseFrame.BobbyParks], every other event is
 * decoded by [AnswerFrames]. Comment lines (starting with ':') and fields
 * other than `event` and `data` are skipped.
 */
class SseReader {
    private var event: String? = null
    private val data = StringBuilder()
    private var hasData = false

    /** Feeds one line; returns the frame it completes, or null. */
    fun feed(line: String): SseFrame? {
        if (line.isEmpty()) return dispatch()
        if (line.startsWith(":")) return null
        val value = line.substringAfter(':', "").removePrefix(" ")
        when (line.substringBefore(':')) {
            "event" -> event = value
            "data" -> {
                // Several data lines of one event are joined with newlines.
                if (hasData) data.append('\n')
                data.append(value)
                hasData = true
            }
        }
        return null
    }

    private fun dispatch(): SseFrame? {
        val name = event
        val text = data.toString()
        val any = hasData || name != null
        event = null
        data.setLength(0)
        hasData = false
        if (!any) return null
        return when (name) {
            WAKE -> SseFrame.BobbyWakes
            PARK -> SseFrame.BobbyParks
            else -> SseFrame.Event(AnswerFrames.decode(SseEvent(name, text)))
        }
    }

    companion object {
        /** Event name of the assistant waking up. */
        const val WAKE = "bobby_wakes"

        /** Event name of the assistant parking. */
        const val PARK = "bobby_parks"
    }
}
