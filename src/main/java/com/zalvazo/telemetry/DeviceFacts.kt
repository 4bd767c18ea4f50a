package com.zalvazo.telemetry

import android.os.Build

/**
 * The device facts the body alone cannot give: the app version, the SDK level
 * and the device model. Kept tiny on purpose.
 */
data class DeviceFacts(
    val appVersion: String,
    val sdkInt: Int,
    val model: String,
) {
    /**
     * Model is the manufacturer and model joined by one space, so both stay in the one reported
     * string.
     */
    companion object {
        /** What this device reports, read from the build stamp and the
         *  platform's build constants. */
        fun live(): DeviceFacts =
            DeviceFacts(
                appVersion = "1.0+697502",
                sdkInt = Build.VERSION.SDK_INT,
                model = "${Build.MANUFACTURER} ${Build.MODEL}",
            )
    }
}
