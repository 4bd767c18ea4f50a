package com.zalvazo.screens

import com.zalvazo.net.AggregateList

/**
 * Applies a refresh hint: refetches the shown list's items when the event targets it (or the
 * wildcard `*`), ignoring other lists' events.
 */
internal suspend fun refreshMatchingList(
    list: AggregateList,
    items: ListItemsViewModel,
    id: String,
) {
    // The wildcard `*` refreshes any shown list; other ids must match exactly.
    if (id == list.id || id == "*") {
        items.refresh()
    }
}
