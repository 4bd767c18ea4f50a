package com.zalvazo.telemetry

/**
 * The SDK's diagnostic boundary — what it reports about *itself* (a rejected
 * batch, a discarded batch, a recorded crash).
 *
 * [LogSink] is the default implementation.
 */
interface TelemetrySink {

    /** [count] events were rejected; [names] are the event names in the batch. */
    fun rejected(count: Int, names: List<String>)

    /** [count] events were discarded for [reason]. */
    fun discarded(count: Int, reason: Discard)

    /** A crash was recorded. Does nothing by default. */
    fun crashed(record: CrashRecord) {}
}
