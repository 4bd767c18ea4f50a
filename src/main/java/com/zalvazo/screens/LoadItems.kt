package com.zalvazo.screens

/** Loads items for the list by delegating to the view-model. */
internal suspend fun loadItems(items: ListItemsViewModel) = items.load()
