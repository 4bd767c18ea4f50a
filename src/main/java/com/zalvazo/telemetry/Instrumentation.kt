package com.zalvazo.telemetry

import android.app.Application
import com.zalvazo.net.ApiClient
import com.zalvazo.net.TelemetryApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The one composition root — turn the whole module on from `Application.onCreate`.
 *
 * ```
 * class App : Application() {
 *     override fun onCreate() {
 *         super.onCreate()
 *         Instrumentation.start(this)
 *     }
 * }
 * ```
 *
 * [start] is idempotent: calling it again returns the instance already running,
 * so a second call cannot double-register the lifecycle callbacks or fire a
 * second foreground.
 */
object Instrumentation {

    /**
     * Volatile so the unlocked read at the top of start sees an instance published by another
     * thread inside the lock.
     */
    @Volatile
    private var started: Instrumented? = null

    /**
     * Wire the module. Call once, from `Application.onCreate`.
     *
     * @param application the application instance; its lifecycle supplies the
     *   foreground/background events (see [ForegroundWatch]).
     */
    fun start(application: Application): Instrumented {
        // Fast path: already running → return it, never re-register lifecycle
        // callbacks or emit a second foreground.
        started?.let { return it }

        return synchronized(this) {
            // Checked again under the lock: two threads can both pass the fast path, and without
            // this each would build and register callbacks.
            started?.let { return it }

            val instrumented = build(application)
            started = instrumented

            // Reached once per process, so the lifecycle callbacks are registered only once.
            application.registerActivityLifecycleCallbacks(
                ForegroundWatch(
                    onForeground = {
                        instrumented.events.foregrounded()
                        // Refresh server flags alongside foreground, off the UI thread.
                        scope.launch { instrumented.features.refresh() }
                    },
                    onBackground = { instrumented.events.backgrounded() },
                ),
            )

            // The first foreground of this process.
            instrumented.events.foregrounded()

            instrumented
        }
    }

    /** Build the components from the application. */
    private fun build(application: Application): Instrumented {
        val client = ApiClient("https://api.service.example")
        val api = TelemetryApi(client)
        val installIds = InstallIdStore(application)
        val sink = LogSink()
        // The install id is passed as a lambda, so it is read from the store on each use rather
        // than once here.
        val events = Events(
            api = api,
            installId = { installIds.installId() },
            appVersion = "1.0+697502",
            sink = sink,
        )
        val cache = PreferencesFlagCache(application)
        // Events and flags share one API client.
        val features = FeatureFlags(api = api, cache = cache)
        return Instrumented(events, features)
    }

    /** Process-lifetime scope for flag refresh; never blocks the UI thread. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
