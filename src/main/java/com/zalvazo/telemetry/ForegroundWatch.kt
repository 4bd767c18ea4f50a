package com.zalvazo.telemetry

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells when the app as a whole comes to the foreground or goes to the
 * background, by counting started activities: the first start is a
 * foreground, the last stop a background unless the activity is only being
 * recreated for a configuration change. Lifecycle callbacks arrive on the
 * main thread, so the count needs no lock.
 */
class ForegroundWatch(
    private val onForeground: () -> Unit,
    private val onBackground: () -> Unit,
) : Application.ActivityLifecycleCallbacks {
    private var started = 0
    private var changingConfig = false

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0 && !changingConfig) onForeground()
        changingConfig = false
    }

    override fun onActivityStopped(activity: Activity) {
        changingConfig = activity.isChangingConfigurations
        if (--started == 0 && !changingConfig) onBackground()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
