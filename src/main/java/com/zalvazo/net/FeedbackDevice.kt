package com.zalvazo.net

import android.os.Build
import java.util.Locale
import java.util.TimeZone

// Device metadata attached to a report, so it shows which app build and OS
// it came from.
data class FeedbackDevice(
    val appVersion: String,
    val build: String,
    val platform: String,
    val osVersion: String,
    val deviceModel: String,
    val locale: String,
    val timezone: String,
) {
    /**
     * appVersion and build are fixed strings here, not read from the installed package. osVersion
     * falls back to the SDK level when RELEASE is null.
     */
    companion object {
        // Describes the device the app is running on.
        fun live(): FeedbackDevice = FeedbackDevice(
            appVersion = "1.0",
            build = "697502",
            platform = "android",
            osVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            // BCP 47 tag with underscores instead of hyphens (`en_US`).
            locale = Locale.getDefault().toLanguageTag().replace('-', '_'),
            timezone = TimeZone.getDefault().id,
        )
    }
}
