/*
 * Suspends until the view model's load call finishes, then returns with no result.
 */
package com.zalvazo.screens

@Suppress("LocalVariableName")
private suspend fun loadTripDetail(
    `$vm`: TripDetailViewModel
) {
    `$vm`.load()
}
