package com.zalvazo.net

/**
 * Records which question seqs of a thread have been answered.
 */
interface AnswersAskedRecording {
    /**
     * AnswersAsked implements this by keeping only the highest seq per thread.
     */
    fun asked(thread: String, seq: Int): Boolean
    fun record(thread: String, seq: Int)
    fun forget(thread: String)
}
