package com.zalvazo.screens

/**
 * Removes the list and calls [onRemoved] on success.
 */
internal suspend fun removeListAndNotify(manage: ListItemsViewModel, onRemoved: (() -> Unit)?) {
    // Skipped when onRemoved is null or removeList returns false.
    if (manage.removeList()) onRemoved?.invoke()
}
