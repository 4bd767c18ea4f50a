/*
 * Removes the given item by suspending on the view model's remove call.
 */
package com.zalvazo.screens

import com.zalvazo.net.ListItem

internal suspend fun removeItem(
        items: ListItemsViewModel,
        item: ListItem
) {
    items.remove(item)
}
