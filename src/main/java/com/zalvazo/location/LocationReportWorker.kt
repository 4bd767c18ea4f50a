/*
 * Runs as the periodic fallback job: after resuming the reporter it exits if reporting isn't
 * running, otherwise it delivers the newest last-known fix when BackgroundReporter.recentEnough
 * accepts it. Every path returns success, so WorkManager never retries it.
 */
package com.zalvazo.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class LocationReportWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        LocationReporter.resume(applicationContext)
        if (!LocationReporter.isRunning(applicationContext)) return Result.success()   // reporting isn't running
        val fix = lastKnown(applicationContext) ?: return Result.success()
        if (BackgroundReporter.recentEnough(fix)) LocationReporter.deliver(applicationContext, fix)
        return Result.success()
    }

    @SuppressLint("MissingPermission")          // a denied permission only makes the lookup fail, which is skipped
    private fun lastKnown(context: Context): LocationContext? {
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        // Providers that throw or have no fix are dropped, and of the rest the latest time wins: a
        // network fix at 100 and a passive fix at 200 gives the passive one.
        val fix = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
            ?: return null
        return BackgroundReporter.fix(fix)
    }
}
