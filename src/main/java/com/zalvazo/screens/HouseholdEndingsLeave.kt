/*
 * Leaves the household through the model and runs the current gone callback only when leave
 * returns true.
 */
package com.zalvazo.screens

import androidx.compose.runtime.State

internal suspend fun householdEndingsLeave(
    model: HouseholdViewModel,
    gone: State<() -> Unit>,
) {
    if (model.leave()) {
        gone.value()
    }
}
