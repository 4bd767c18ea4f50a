package com.zalvazo.location

import com.zalvazo.net.MyShare
import com.zalvazo.net.ReportOutcome

/** The server calls the reporting decisions need. */
interface SharingServer {
    /**
     * The caller's own share in one household.
     */
    suspend fun mine(householdId: String): MyShare
    suspend fun report(fix: LocationContext): ReportOutcome
}
