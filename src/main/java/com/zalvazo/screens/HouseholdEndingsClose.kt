/*
 * Closes the household through the model and runs the current gone callback only when close
 * returns true.
 */
package com.zalvazo.screens

import androidx.compose.runtime.State

internal suspend fun householdEndingsClose(
    model: HouseholdViewModel,
    gone: State<() -> Unit>,
) {
    if (model.close()) {
        gone.value()
    }
}
