/*
 * Loads data for the given household through the household model's load(home).
 */
package com.zalvazo.screens

import com.zalvazo.net.AggregateHousehold

internal suspend fun loadSelectedHousehold(
    model: HouseholdListsViewModel,
    home: AggregateHousehold,
) {
    model.load(home)
}
