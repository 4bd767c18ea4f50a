/*
 * Unwraps the item held by a Removal.Item and passes it to removeItem.
 */
package com.zalvazo.screens

@Suppress("LocalVariableName")
private suspend fun removeItemFromTrip(
    `$vm`: TripDetailViewModel,
    it: Removal.Item
) {
    `$vm`.removeItem(it.item)
}
