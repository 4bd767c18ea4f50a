/*
 * Fetches the list's items by suspending on the view model's load call.
 */
package com.zalvazo.screens

internal suspend fun loadItems(
        items: ListItemsViewModel
) {
    items.load()
}
