package com.zalvazo.net

// Tracks, per thread, the highest question seq recorded as answered.
class AnswersAsked : AnswersAskedRecording {

    companion object {
        /**
         * One instance for the whole process; every map access holds the lock.
         */
        val shared = AnswersAsked()
    }

    // Highest question seq found answered, per thread.
    private val highest = HashMap<String, Int>()

    /** True when [seq] is at or below the highest seq recorded for [thread]. */
    override fun asked(thread: String, seq: Int): Boolean =
        synchronized(highest) { highest[thread]?.let { seq <= it } ?: false }

    /** Mark every question up to [seq] answered. Monotonic, so calls may
     *  arrive in any order. */
    override fun record(thread: String, seq: Int) = synchronized(highest) {
        // Int.MIN_VALUE lets any first seq win, and a lower later seq never lowers the mark.
        highest[thread] = maxOf(highest[thread] ?: Int.MIN_VALUE, seq)
    }

    /** Drops a thread's record. */
    override fun forget(thread: String) {
        synchronized(highest) {
            // After this, asked returns false for every seq of the thread.
            highest.remove(thread)
        }
    }
}
