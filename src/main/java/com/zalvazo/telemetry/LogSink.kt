package com.zalvazo.telemetry

import android.util.Log

/**
 * Default diagnostic sink — logs a *summary* to the `ZalvazoTelemetry` tag.
 *
 * Logs counts and the event names in the rejected batch, not event payloads.
 */
class LogSink : TelemetrySink {

    /**
     * Only the joined names are logged, so an empty list leaves nothing after "carrying".
     */
    override fun rejected(count: Int, names: List<String>) {
        Log.w(TAG, "rejected=$count of a batch carrying ${names.joinToString(",")}")
    }

    override fun discarded(count: Int, reason: Discard) {
        Log.w(TAG, "discarded=$count reason=$reason")
    }

    /**
     * Logs only the headline, not the whole record.
     */
    override fun crashed(record: CrashRecord) {
        Log.e(TAG, "crash recorded for Settings: ${record.headline}")
    }

    private companion object {
        const val TAG = "ZalvazoTelemetry"
    }
}
