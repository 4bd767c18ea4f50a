/*
 * Provides the IO-backed scope that fix deliveries run on, and an adapter that exposes a
 * LocationSharingApi as a SharingServer.
 */
@file:JvmName("LocationReporterKt")

package com.zalvazo.location

import com.zalvazo.net.LocationSharingApi
import com.zalvazo.net.MyShare
import com.zalvazo.net.ReportOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Process-long scope for one-shot fix deliveries; one failed delivery doesn't cancel the others. */
internal val fixScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * The qualified this targets the receiving api rather than the anonymous object, whose own mine
 * and report would call themselves.
 */
fun LocationSharingApi.asSharingServer(): SharingServer = object : SharingServer {
    override suspend fun mine(householdId: String): MyShare = this@asSharingServer.mine(householdId)
    override suspend fun report(fix: LocationContext): ReportOutcome = this@asSharingServer.report(fix)
}
