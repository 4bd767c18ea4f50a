package com.zalvazo.screens

import com.zalvazo.net.Household
import com.zalvazo.net.TripsApi
import com.zalvazo.net.householdErrorMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the Trips page from the host's trips listing for a household.
 *
 * A host without the trips route is a normal state: the page shows it as
 * unavailable rather than as an error.
 */
class TripsViewModel(
    val household: Household,
    private val api: TripsApi,
    val assistant: String?,
) {
    private val _state = MutableStateFlow<TripsState>(TripsState.Loading)
    val state: StateFlow<TripsState> = _state.asStateFlow()

    suspend fun load() {
        // Reset first so a reload shows Loading instead of the previous result.
        _state.value = TripsState.Loading
        _state.value =
            try {
                val page = api.trips(household.id)
                if (page.trips.isEmpty()) TripsState.Empty else TripsState.Populated(page.trips)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The first matching check wins, so a missing route reads as Unavailable even if
                // it would also count as refused.
                when {
                    TripsApi.isTripsRouteMissing(e) -> TripsState.Unavailable
                    TripsApi.isRefused(e) -> TripsState.Refused
                    else -> TripsState.Error(householdErrorMessage(e, assistant))
                }
            }
    }
}
