/*
 * Marks one item as unchecked by passing false to the view model's setChecked.
 */
package com.zalvazo.screens

import com.zalvazo.net.ListItem

internal suspend fun uncheckItem(
        items: ListItemsViewModel,
        item: ListItem
) {
    items.setChecked(false, item)
}
