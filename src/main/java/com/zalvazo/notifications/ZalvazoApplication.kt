package com.zalvazo.notifications

import android.app.Application
import com.zalvazo.telemetry.CrashCapture
import com.zalvazo.telemetry.CrashStore
import com.zalvazo.telemetry.DeviceFacts
import com.zalvazo.telemetry.LogSink

/**
 * The process entry point, where the pieces come together.
 *
 * The OS instantiates the `Application` the manifest names, whichever
 * component starts the process, so crash capture and push notifications
 * are set up here rather than in an Activity.
 */
class ZalvazoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The crash reporter first: it has to cover what follows.
        CrashCapture.install(
            CrashStore(this),
            LogSink(),
            DeviceFacts.live(),
        )
        // Push setup runs after crash capture, so a crash while push notifications initialize is
        // still recorded.
        PushNotifications.initialize(this)
    }
}
