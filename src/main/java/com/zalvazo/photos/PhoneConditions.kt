/*
 * Snapshot of charging, network metering, battery level and low-power state; battery may be
 * unknown.
 */
package com.zalvazo.photos

data class PhoneConditions(
    val charging: Boolean,
    val unmetered: Boolean,
    val battery: Double?,
    val lowPower: Boolean,
)
