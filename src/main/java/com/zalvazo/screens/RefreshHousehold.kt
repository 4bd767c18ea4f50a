/*
 * A refresh path making the same load(home) call as loadSelectedHousehold, without the quietly
 * flag.
 */
package com.zalvazo.screens

import com.zalvazo.net.AggregateHousehold

internal suspend fun refreshHousehold(
    model: HouseholdListsViewModel,
    home: AggregateHousehold,
) {
    model.load(home)
}
