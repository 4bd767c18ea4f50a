/*
 * Suspending wrapper that asks the household directory to refresh itself.
 */
package com.zalvazo

import com.zalvazo.screens.HouseholdDirectory

private suspend fun refreshDirectory(directory: HouseholdDirectory) {
    directory.refresh()
}
