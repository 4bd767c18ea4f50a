package com.zalvazo.speech

/**
 * A dictation draft is only useful in the conversation/revision that started it.
 * A send in flight, a revision change, or any draft edit between start and commit
 * invalidates it.
 */
class DictationTarget(private var expected: String, private val sendRevision: Long) {
    fun accepts(current: String, revision: Long, sending: Boolean) =
        current == expected && revision == sendRevision && !sending

    fun applied(text: String) {
        // After dictated text is written into the draft, later accepts checks compare against that
        // text instead of the starting draft.
        expected = text
    }
}
