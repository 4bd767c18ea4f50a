package com.zalvazo.screens

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred

/**
 * Location permission, asked through Activity Result launchers.
 *
 * A request is only made while [isStarted] reports true; in any other state
 * it fails closed and answers false.
 */
class LauncherLocationPermission(private val context: Context) : LocationPermissionAsking {

    /**
     * Stays null until the host registers it; ask then answers false without waiting.
     */
    var fineLauncher: ActivityResultLauncher<Array<String>>? = null

    var backgroundLauncher: ActivityResultLauncher<String>? = null

    /** Whether the host is started; no request is made otherwise. */
    var isStarted: () -> Boolean = { false }

    private var pending: CompletableDeferred<Boolean>? = null

    override val awaitingAnswer: Boolean
        get() = pending != null

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    override fun fine(): Boolean =
        granted(Manifest.permission.ACCESS_FINE_LOCATION)

    // Below Q there is no separate background permission, so the fine
    // location check answers for both.
    override fun background(): Boolean =
        if (Build.VERSION.SDK_INT >= 29) {
            granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            fine()
        }

    /**
     * Fine and coarse are asked in one launch, so the person sees a single prompt.
     */
    override suspend fun requestFine() = ask {
        fineLauncher?.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        )
    }

    override suspend fun requestBackground(): Boolean {
        // Below API 29 there is nothing to ask, so the current fine grant is the answer.
        if (Build.VERSION.SDK_INT < 29) return fine()
        return ask { backgroundLauncher?.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION) }
    }

    /**
     * Called by the launcher callback when the person has answered; completes
     * the request that is waiting, if any.
     */
    fun answered(granted: Boolean) {
        // Pending is cleared before completing, so a second callback for the same request does
        // nothing.
        pending.also { pending = null }?.complete(granted)
    }

    /**
     * Ask, and wait for the person.
     *
     * Answers false without waiting when the host is not started, when there
     * is no launcher, or when no activity can handle the request.
     */
    private suspend fun ask(launch: () -> Unit?): Boolean {
        // Checked before pending is set, so a refused request leaves nothing waiting.
        if (!isStarted()) return false
        val deferred = CompletableDeferred<Boolean>()
        // Stored before launching so that answered() can find it.
        pending = deferred
        try {
            // The launch returns at once; the answer arrives later through answered().
            val launched = try {
                // A null launcher makes launch() return null, which counts as not launched.
                launch() != null
            } catch (e: ActivityNotFoundException) {
                // No activity to host the question: deny rather than crash.
                false
            }
            return if (launched) deferred.await() else false
        } finally {
            // Cleared only if still this request's deferred; this also runs when the await is
            // cancelled.
            if (pending === deferred) pending = null
        }
    }
}
