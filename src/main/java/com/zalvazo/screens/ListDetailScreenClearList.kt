/*
 * Empties the list by suspending on the view model's clear call.
 */
package com.zalvazo.screens

internal suspend fun clearList(
        items: ListItemsViewModel
) {
    items.clear()
}
