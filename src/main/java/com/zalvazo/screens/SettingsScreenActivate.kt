/*
 * Activates the household, then stores its id as the selected one afterward.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState

internal suspend fun activateHousehold(home: HomeViewModel, householdId: String, selectedHouseholdId: MutableState<String>) {
    home.makeActive(householdId)
    selectedHouseholdId.value = householdId
}
