/*
 * Deletes the list, calling onRemoved only when removeList returns true and the callback is not
 * null.
 */
package com.zalvazo.screens

internal suspend fun removeListAndNotify(
        items: ListItemsViewModel,
        onRemoved: (() -> Unit)?
) {
    if (items.removeList()) {
        onRemoved?.invoke()
    }
}
