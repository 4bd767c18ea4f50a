package com.zalvazo.net

// MARK: - Wire model

/** One decoded answer-stream event. */
sealed interface AnswerEvent {
    /** The agent's responding reason. It is "working" when it is one of the known working reasons. */
    data class Notice(val reason: String?) : AnswerEvent {
        /**
         * Matching ignores case, so "Working" and "working" are treated the same.
         */
        val isWorking: Boolean get() = reason?.lowercase() in workingReasons
    }

    data class Token(val text: String) : AnswerEvent

    data class Tool(val step: AnswerStep) : AnswerEvent

    data class Structure(val title: String?, val rows: List<StructureRow>) : AnswerEvent

    /**
     * Both fields stay null when the frame lacks them or holds non-string or non-integer values.
     */
    data class Finished(val messageId: String?, val seq: Int?) : AnswerEvent

    data class Failed(val detail: String?) : AnswerEvent

    /** A frame that carries no user-visible meaning (keepalive, unknown shape). */
    data object Ignored : AnswerEvent
}
