/*
 * Passes the stop to the view model's toggleOptional and suspends until it returns.
 */
package com.zalvazo.screens

import com.zalvazo.net.TripStop

@Suppress("LocalVariableName")
private suspend fun toggleStopOptional(
    `$vm`: TripDetailViewModel,
    stop: TripStop
) {
    `$vm`.toggleOptional(stop)
}
