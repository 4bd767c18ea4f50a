/*
 * Bridges a flow of household lists to LocationReporter by starting a separate coroutine in the
 * foreground scope for every emission.
 */
package com.zalvazo

import android.content.Context
import com.zalvazo.location.LocationReporter
import com.zalvazo.net.Household
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Refreshes the [LocationReporter] with each emitted list of households. */
internal class HomesCollector(
    private val foreground: CoroutineScope,
    private val reporterContext: Context,
) : FlowCollector<List<Household>> {
    override suspend fun emit(homes: List<Household>) {
        // Emit returns without awaiting this launch, so refresh failures land in the foreground
        // scope rather than in the collecting flow.
        foreground.launch { LocationReporter.refresh(reporterContext, homes) }
    }
}
