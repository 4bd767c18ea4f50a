/*
 * Submits new or edited trips for one household and exposes their progress as a phase flow. plan
 * and save reset the phase to Idle and let the draft convert itself, routing any phase it reports
 * into the flow. They then call send, which shows Submitting and ends in Idle or an Error message.
 * defaultZone records whether the household's zone or the device zone was chosen.
 */
package com.zalvazo.screens

import com.zalvazo.net.AlertsApi
import com.zalvazo.net.Household
import com.zalvazo.net.NewTrip
import com.zalvazo.net.Trip
import com.zalvazo.net.TripChanges
import com.zalvazo.net.TripsApi
import com.zalvazo.net.householdErrorMessage

import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TripComposeViewModel(
    val household: Household,
    private val api: TripsApi,
    private val clock: AlertsApi,
    val assistant: String?,
) {
    private val _phase = MutableStateFlow<TripComposePhase>(TripComposePhase.Idle)
    val phase: StateFlow<TripComposePhase> = _phase.asStateFlow()
    private val _zoneSource = MutableStateFlow(ZoneSource.DEVICE)
    val zoneSource: StateFlow<ZoneSource> = _zoneSource.asStateFlow()

    suspend fun defaultZone(): String {
        // Any failure of the lookup falls back to the device zone, but cancellation is rethrown.
        val zone = try { clock.clock(household.id).timezone } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { null }
        if (zone != null && runCatching { ZoneId.of(zone) }.isSuccess) { _zoneSource.value = ZoneSource.HOUSEHOLD; return zone }
        _zoneSource.value = ZoneSource.DEVICE
        return ZoneId.systemDefault().id
    }

    suspend fun plan(draft: TripDraft): Boolean {
        _phase.value = TripComposePhase.Idle
        // When the draft gives null, the method returns false and keeps whatever phase the
        // callback set.
        val trip = draft.asNew { _phase.value = it } ?: return false
        return send { api.plan(household.id, trip) }
    }

    suspend fun save(draft: TripDraft, existing: Trip): Boolean {
        _phase.value = TripComposePhase.Idle
        val changes = draft.changes(existing) { _phase.value = it } ?: return false
        // Empty changes count as success and make no network call.
        if (changes.isEmpty) return true
        return send { api.update(household.id, existing.id, changes) }
    }

    private suspend fun send(block: suspend () -> Unit): Boolean {
        _phase.value = TripComposePhase.Submitting
        // Cancellation resets the phase to Idle before it is rethrown, so Submitting does not stay
        // showing.
        return try { block(); _phase.value = TripComposePhase.Idle; true }
        catch (c: CancellationException) { _phase.value = TripComposePhase.Idle; throw c }
        catch (e: Exception) { _phase.value = TripComposePhase.Error(householdErrorMessage(e, assistant)); false }
    }
}
