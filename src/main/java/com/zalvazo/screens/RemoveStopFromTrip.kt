/*
 * Unwraps the stop held by a Removal.Stop and passes it to removeStop.
 */
package com.zalvazo.screens

@Suppress("LocalVariableName")
private suspend fun removeStopFromTrip(
    `$vm`: TripDetailViewModel,
    it: Removal.Stop
) {
    `$vm`.removeStop(it.stop)
}
