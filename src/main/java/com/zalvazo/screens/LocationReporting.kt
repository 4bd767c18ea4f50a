package com.zalvazo.screens

/**
 * Brings location reporting in line with whether sharing is wanted anywhere.
 */
interface LocationReporting {
    /**
     * Takes one combined flag, not a choice per place; false means nowhere.
     */
    suspend fun reconcile(sharingAnywhere: Boolean)
}
