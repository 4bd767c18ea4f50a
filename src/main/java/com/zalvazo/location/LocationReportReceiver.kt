package com.zalvazo.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Receives location broadcasts and hands the newest fix to LocationReporter,
 * keeping the broadcast alive for a bounded time while it is delivered.
 */
class LocationReportReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Both early returns happen before goAsync, so the broadcast ends normally with nothing to
        // finish.
        val location = newest(intent) ?: return
        val fix = BackgroundReporter.fix(location) ?: return

        val appContext = context.applicationContext
        // goAsync keeps the broadcast open after onReceive returns. It must be finished exactly
        // once, so finish sits in the finally block and still runs on timeout or exception.
        val result = goAsync()
        scope.launch {
            try {
                // Keep the broadcast bounded; a fix not delivered in time is dropped.
                withTimeoutOrNull(BROADCAST_BUDGET_MS) {
                    LocationReporter.deliver(appContext, fix)
                }
            } finally {
                result.finish()
            }
        }
    }

    private fun newest(intent: Intent): Location? {
        val batch =
            if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableArrayListExtra("locations", Location::class.java).orEmpty()
            } else if (Build.VERSION.SDK_INT >= 31) {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Location>("locations").orEmpty()
            } else {
                emptyList()
            }
        val single =
            if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra("location", Location::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Location>("location")
            }
        // The batch and single extras are merged and the latest getTime wins. With neither present
        // the result is null.
        return (batch + listOfNotNull(single)).maxByOrNull(Location::getTime)
    }

    companion object {
        const val ACTION = "com.zalvazo.location.REPORT"

        // Time allowed for one delivery before the broadcast is finished (9 s).
        private const val BROADCAST_BUDGET_MS = 9_000L
        /**
         * SupervisorJob keeps one failed delivery from cancelling this shared scope for later
         * broadcasts.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
