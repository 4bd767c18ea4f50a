/*
 * Renames the list by passing the new title to the view model.
 */
package com.zalvazo.screens

internal suspend fun renameList(
        items: ListItemsViewModel,
        title: String
) {
    items.rename(title)
}
