/*
 * Publishes the outcome of one households fetch through a state flow: load sets Loading, then
 * replaces it with Empty, Populated or Error, depending on what api.list() returns or throws.
 */
package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.householdErrorMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

/**
 * Loads the households the member can see.
 */
class HouseholdListViewModel(
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
) {
    private val _state = MutableStateFlow<HouseholdListState>(HouseholdListState.Loading)

    /** The households fetched, empty, failed, or in progress. */
    val state: StateFlow<HouseholdListState> = _state.asStateFlow()

    /** Fetch the households and publish the result. */
    suspend fun load() {
        // Resetting to Loading first means a repeated load shows progress again instead of the
        // previous result.
        _state.value = HouseholdListState.Loading
        _state.value =
            try {
                val households = api.list()
                if (households.isEmpty()) HouseholdListState.Empty
                else HouseholdListState.Populated(households)
            } catch (cause: CancellationException) {
                // Rethrown so that cancelling the calling coroutine ends the load instead of
                // becoming an Error state.
                throw cause
            } catch (failure: Exception) {
                // Any other exception becomes an Error whose message is built from the failure and
                // the store's remembered assistant name.
                HouseholdListState.Error(householdErrorMessage(failure, store.rememberedAssistantName()))
            }
    }

}
