/*
 * Reloads the given household through load(home), the same call refreshHousehold makes.
 */
package com.zalvazo.screens

import com.zalvazo.net.AggregateHousehold

internal suspend fun reloadHouseholdAgain(
    model: HouseholdListsViewModel,
    home: AggregateHousehold,
) {
    model.load(home)
}
