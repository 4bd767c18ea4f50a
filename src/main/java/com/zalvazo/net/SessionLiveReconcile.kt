/*
 * Hands the application context, not the caller's context, to LocationReporter.reconcile with
 * false.
 */
package com.zalvazo.net

import android.content.Context
import com.zalvazo.location.LocationReporter

internal suspend fun sessionLiveReconcile(context: Context) {
    LocationReporter.reconcile(context.applicationContext, false)
}
