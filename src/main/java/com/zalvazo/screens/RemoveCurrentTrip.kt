/*
 * Calls onBack only if removeTrip returns true; on false nothing further happens.
 */
package com.zalvazo.screens

@Suppress("LocalVariableName")
private suspend fun removeCurrentTrip(
    `$vm`: TripDetailViewModel,
    onBack: () -> Unit
) {
    if (`$vm`.removeTrip()) onBack()
}
