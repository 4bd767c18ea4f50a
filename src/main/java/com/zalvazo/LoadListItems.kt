/*
 * Fetches one list of a household and keeps only its items.
 */
package com.zalvazo

import com.zalvazo.net.ListItem
import com.zalvazo.net.ListsApi

private suspend fun loadListItems(lists: ListsApi, householdId: String, listId: String): List<ListItem> =
    lists.list(householdId, listId).items
