/*
 * Implements SharingServer over the network: every call builds a new LocationSharingApi on an
 * ApiClient carrying the live session's tokens, then forwards its argument and returns the API's
 * result unchanged.
 */
package com.zalvazo.location

import android.content.Context
import com.zalvazo.net.ApiClient
import com.zalvazo.net.LocationSharingApi
import com.zalvazo.net.MyShare
import com.zalvazo.net.ReportOutcome
import com.zalvazo.net.Session

/** The live transport, over ApiClient. */
internal class LiveSharingServer(private val context: Context) : SharingServer {
    /**
     * No client is kept between calls, so Session.live(context) is read afresh for each request.
     */
    private fun api() = LocationSharingApi(
        ApiClient(baseUrl = "https://api.app-host.example", tokens = Session.live(context)),
    )

    override suspend fun mine(householdId: String): MyShare = api().mine(householdId)

    override suspend fun report(fix: LocationContext): ReportOutcome = api().report(fix)
}
