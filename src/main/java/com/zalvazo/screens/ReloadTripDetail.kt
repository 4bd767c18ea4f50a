/*
 * Calls the same view-model load as loadTripDetail and suspends until it finishes.
 */
package com.zalvazo.screens

@Suppress("LocalVariableName")
private suspend fun reloadTripDetail(
    `$vm`: TripDetailViewModel
) {
    `$vm`.load()
}
