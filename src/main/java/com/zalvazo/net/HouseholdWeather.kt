/*
 * Serializable household weather report whose timestamps stay strings; fresh() decides whether it
 * can still be shown.
 */
package com.zalvazo.net

import java.time.Instant

import kotlinx.serialization.Serializable

@Serializable
data class HouseholdWeather(
    val status: String,
    val reason: String? = null,
    val provider: String? = null,
    val locality: String? = null,
    val observedAt: String? = null,
    val fetchedAt: String? = null,
    val expiresAt: String? = null,
    val temperatureC: Double? = null,
    val conditionCode: String? = null,
    val daylight: Boolean? = null,
) {
    /**
     * Needs status "available", a temperature and an expiresAt after now; a null or unparsable
     * expiresAt counts as stale.
     */
    fun fresh(now: Instant = Instant.now()): Boolean =
        status == "available" &&
            temperatureC != null &&
            runCatching { Instant.parse(expiresAt.orEmpty()).isAfter(now) }.getOrDefault(false)
}
