package com.zalvazo.screens

/**
 * Adds one item: hands the body and its field values to the view-model.
 */
internal suspend fun addItem(
    items: ListItemsViewModel,
    body: String,
    values: Map<String, String>,
) = items.add(body = body, values = values)
