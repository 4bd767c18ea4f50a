package com.zalvazo.location

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable

/** A point fix tagged with the wall-clock time the phone read it. */
@Serializable
data class LocationContext(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double,
    val capturedAt: String // ISO-8601 instant
) {
    /** True when the coordinates and accuracy are in range and the fix is
     *  between 0 and 300 seconds old at [now]. */
    fun fresh(now: Instant = Instant.now()): Boolean =
        runCatching {
            // A malformed timestamp makes Instant.parse throw, and runCatching turns that into
            // false.
            val captured = Instant.parse(capturedAt)
            // Reject NaN and ±Infinity alongside real range violations:
            val latOk = latitude.isFinite() && latitude in -90.0..90.0
            val lonOk = longitude.isFinite() && longitude in -180.0..180.0
            val accOk = accuracyM.isFinite() && accuracyM >= 0.0
            // A capture time after now gives a negative age and fails. Seconds are truncated, so a
            // fix read at 10:00:00 is fresh at 10:05:00 (300) but not at 10:05:01 (301).
            val age = Duration.between(captured, now).seconds
            latOk && lonOk && accOk && age in 0..300
        }.getOrDefault(false)
}
