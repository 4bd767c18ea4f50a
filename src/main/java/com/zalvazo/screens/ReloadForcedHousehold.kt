package com.zalvazo.screens

import com.zalvazo.net.AggregateHousehold

/**
 * The pushed value is ignored; the household alone decides what reloads.
 */
internal suspend fun reloadForcedHousehold(
    model: HouseholdListsViewModel,
    home: AggregateHousehold,
    @Suppress("UNUSED_PARAMETER") value: String,
) {
    // Called for each change pushed by the household socket; always reloads.
    model.load(home, quietly = true)
}
