package com.zalvazo.location

import android.content.Context
import com.zalvazo.net.Household
import com.zalvazo.net.TokenStore
import com.zalvazo.screens.LocationAuthorizationReading

/** Background location reporting ("sharing anywhere").
 *  Singleton surface: [reconcile] when the toggle changes, [resume] to pick reporting back up,
 *  [refresh] when households change, [isRunning] / [authorization] for the settings screen,
 *  [foregrounded] when the app comes to the front, and [deliver] to hand in a fix.
 *  Decisions live in [BackgroundReporter]. */
object LocationReporter {
    /**
     * Must stay equal to the file name and key used by PreferencesSharingMemory, which repeats
     * them as literals.
     */
    const val MEMORY_FILE = "location-sharing"
    const val MEMORY_KEY = "sharingAnywhere"
    /**
     * 5 * 60 * 1000 = 300,000 ms between move-triggered updates.
     */
    const val UPDATE_INTERVAL_MS = 5 * 60 * 1000L   // move-triggered, minimum 5 minutes
    const val UPDATE_DISTANCE_M = 500f
    /**
     * 15 minutes is WorkManager's minimum periodic interval.
     */
    const val FALLBACK_MINUTES = 15L                // coarse periodic check when not moving
    /**
     * Must match the unique work name SystemLocationScheduler enqueues and cancels.
     */
    const val WORK_NAME = "location-report"

    /**
     * Volatile, so a thread that skips the lock still sees a fully built reporter.
     */
    @Volatile private var shared: BackgroundReporter? = null

    /**
     * Double-checked: one reporter per process, built under the lock only on first use.
     */
    private fun reporter(context: Context): BackgroundReporter =
        shared ?: synchronized(this) {
            // Built from the application context, so the singleton never holds an activity.
            shared ?: with(context.applicationContext) {
                val scheduler = SystemLocationScheduler(this)
                BackgroundReporter(
                    permissions = SystemPermissions(this),
                    scheduler = scheduler,
                    memory = PreferencesSharingMemory(this),
                    credentials = { TokenStore(this).load() != null },
                    server = LiveSharingServer(this),
                ).also { shared = it }
            }
        }

    suspend fun reconcile(context: Context, sharingAnywhere: Boolean) = reporter(context).reconcile(sharingAnywhere)

    suspend fun resume(context: Context) = reporter(context).resume()
    suspend fun foregrounded(context: Context) = reporter(context).foregrounded()
    suspend fun refresh(context: Context, households: List<Household>) = reporter(context).refresh(households)
    suspend fun deliver(context: Context, fix: LocationContext) = reporter(context).deliver(fix)

    fun isRunning(context: Context): Boolean = reporter(context).isRunning

    /** Permission truths for the settings screen (see [SystemLocationAuthorization]). */
    fun authorization(context: Context): LocationAuthorizationReading =
        SystemLocationAuthorization(SystemPermissions(context.applicationContext))
}
