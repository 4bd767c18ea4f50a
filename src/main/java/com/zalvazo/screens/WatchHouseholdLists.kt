/*
 * Watches one household's list changes through the API client's socket, and quietly reloads that
 * household on each pushed change.
 */
package com.zalvazo.screens

import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.HouseholdSocket
import com.zalvazo.net.ListsApi

internal suspend fun watchHouseholdLists(
    lists: ListsApi,
    only: AggregateHousehold,
    house: HouseholdListsViewModel,
) {
    HouseholdSocket.watchLists(lists.client, only.id) {
        reloadForcedHousehold(house, only, it)
    }
}
