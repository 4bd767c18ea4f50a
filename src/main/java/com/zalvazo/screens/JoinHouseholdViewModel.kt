package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.JoinResult
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Joining a household with an invite code.
 *
 * An empty code is the only thing caught here before it is sent; the
 * server decides whether the code names a real household.
 */
class JoinHouseholdViewModel(
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
) {
    private val _state = MutableStateFlow<JoinHouseholdState>(JoinHouseholdState.Idle)
    val state: StateFlow<JoinHouseholdState> = _state.asStateFlow()

    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()

    /**
     * What the backend returned for a successful join, or null until then.
     * Never cleared here.
     */
    private val _joined = MutableStateFlow<JoinResult?>(null)
    val joined: StateFlow<JoinResult?> = _joined.asStateFlow()

    fun onCodeChange(value: String) {
        _code.value = value
    }

    suspend fun submit() {
        // The trimmed code is what gets both checked and sent, so surrounding spaces never reach
        // the server.
        val trimmed = normalized(code.value)
        val attempted = problems(trimmed)
        if (attempted.isNotEmpty()) {
            _state.value = JoinHouseholdState.Error(attempted)
            return
        }

        // Set before the call so the screen can show the request in flight.
        _state.value = JoinHouseholdState.Submitting
        try {
            // Reached only when join returns; on failure the earlier result stays as it was.
            _joined.value = api.join(trimmed)
            _state.value =
                JoinHouseholdState.Idle
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The failure becomes a single message, shaped by the remembered assistant name.
            _state.value =
                JoinHouseholdState.Error(listOf(
                    householdErrorMessage(e, store.rememberedAssistantName())))
        }

    }

    companion object {
        /**
         * Trims surrounding whitespace only; the case of the code is left as typed.
         */
        fun normalized(code: String): String {
            return code.trim()
        }

        /**
         * The messages to show for a code that cannot be sent; empty when the
         * trimmed code is non-empty.
         */
        fun problems(code: String): List<String> {
            // Normalizes again, so callers may pass the raw typed code.
            if (normalized(code).isEmpty()) {
                return listOf(
                    "That code was not accepted. Check it with whoever invited you."
                )
            }
            return emptyList()
        }
    }
}
