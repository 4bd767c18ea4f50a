package com.zalvazo.screens

/**
 * Reads whether location access is authorized always, without asking for it.
 */
interface LocationAuthorizationReading {
    /** True when location access is authorized always. */
    fun isAuthorizedAlways(): Boolean
}
