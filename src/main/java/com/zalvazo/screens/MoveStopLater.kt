/*
 * Forwards the stop to the view model's moveStop with a step of +1.
 */
package com.zalvazo.screens

import com.zalvazo.net.TripStop

@Suppress("LocalVariableName")
private suspend fun moveStopLater(
    `$vm`: TripDetailViewModel,
    stop: TripStop
) {
    `$vm`.moveStop(stop, +1)
}
