package com.zalvazo.telemetry

import java.time.Instant

/**
 * Installs the process-wide uncaught-exception hook. On a crash it records the crash to the
 * [CrashStore] and hands it to the registered [TelemetrySink], then passes the throwable on
 * to the previous handler so normal crash behaviour is preserved.
 *
 * The store write happens synchronously inside the handler, before the process dies.
 */
object CrashCapture {

    fun install(store: CrashStore, sink: TelemetrySink, facts: DeviceFacts) {
        // Read the current default before replacing it, so the crash can still be passed on to it
        // afterwards; null means nothing runs after capture.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Each call wraps whatever default is current, so a second call chains another capture in
        // front of the first.
        Thread.setDefaultUncaughtExceptionHandler(handler(store, sink, facts, previous))
    }

    /** Builds the handler. Factored out of [install] so it can be used without
     *  touching the real process-wide default handler. */
    fun handler(
        store: CrashStore,
        sink: TelemetrySink,
        facts: DeviceFacts,
        previous: Thread.UncaughtExceptionHandler?,
        now: () -> Instant = { Instant.now() },
    ): Thread.UncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, throwable ->
        try {
            // If building the record or the store write throws, the sink is skipped.
            CrashRecord.from(
                throwable,
                thread.name,
                facts,
                now(),
            ).also {
                // Persist first and synchronously.
                store.write(it)
                // Then deliver to the sink.
                sink.crashed(it)
            }
        } catch (_: Throwable) {
            // Capture must never throw on the crash path; a failed snapshot is dropped
            // rather than masking the original crash.
        }

        // Always pass on to the previous handler, preserving default crash behaviour.
        previous?.uncaughtException(thread, throwable)
    }
}
