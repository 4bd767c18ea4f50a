/*
 * Fetches a household's storage and model settings and publishes the outcome as a state flow for
 * the screen to observe. Each call to load resets the state to Loading, then ends in Populated,
 * Hidden (on a 403) or Error.
 */
package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ApiError
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ModelSettings
import com.zalvazo.net.StorageSettings
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DestinationsViewModel(
    val household: Household,
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
) {
    private val _state = MutableStateFlow<DestinationsState>(DestinationsState.Loading)
    val state: StateFlow<DestinationsState> = _state.asStateFlow()

    suspend fun load() {
        _state.value = DestinationsState.Loading
        try {
            // The two requests run in sequence, so a failure on storage means model is never
            // requested.
            val storage = api.storage(household.id)
            val model = api.model(household.id)
            _state.value = DestinationsState.Populated(
                storage = stateOf(storage),
                model = stateOf(model),
            )
        } catch (cancel: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as an error.
            throw cancel
        } catch (e: ApiError) {
            // A 403 hides the rungs rather than showing an error message.
            _state.value = if (e.status == FORBIDDEN) {
                DestinationsState.Hidden
            } else {
                DestinationsState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
            }
        } catch (e: Exception) {
            _state.value = DestinationsState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
        }
    }

    companion object {
        const val FORBIDDEN = 403

        /** Not configured is the operator's; configured is the user's own once verified. */
        fun stateOf(settings: StorageSettings): DestinationState = when {
            !settings.configured -> DestinationState.OPERATOR
            settings.verified -> DestinationState.OWN
            else -> DestinationState.UNVERIFIED
        }

        /**
         * configured = true with verified = false gives UNVERIFIED; configured = false gives
         * OPERATOR whatever verified is.
         */
        fun stateOf(settings: ModelSettings): DestinationState = when {
            !settings.configured -> DestinationState.OPERATOR
            settings.verified -> DestinationState.OWN
            else -> DestinationState.UNVERIFIED
        }
    }
}
