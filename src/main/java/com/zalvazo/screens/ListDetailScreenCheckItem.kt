/*
 * Marks one item as checked by passing true to the view model's setChecked.
 */
package com.zalvazo.screens

import com.zalvazo.net.ListItem

internal suspend fun checkItem(
        items: ListItemsViewModel,
        item: ListItem
) {
    items.setChecked(true, item)
}
