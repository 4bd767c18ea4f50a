package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The assistant naming screen's state: loads the current name, validates
 * edits and submits them. A member who cannot manage household settings gets
 * the name read-only.
 *
 * @param household the household being named
 * @param api the households boundary
 * @param store the shared active-household store, also the name's cache
 * @param onRenamed told the new name once the server has accepted it
 */
class AssistantNameViewModel(
    val household: Household,
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
    private val onRenamed: (String) -> Unit = {},
) {
    // Starts at Loading, so the screen shows loading until load() settles it.
    private val _state = MutableStateFlow<AssistantNameState>(AssistantNameState.Loading)
    val state: StateFlow<AssistantNameState> = _state.asStateFlow()

    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()

    private val _failures = MutableStateFlow<List<String>>(emptyList())
    val failures: StateFlow<List<String>> = _failures.asStateFlow()

    /**
     * The text as the user leaves it this turn: the working value, with any
     * stale validation failures cleared on edit. A fresh edit supersedes the
     * last confirmation.
     */
    fun typed(value: String) {
        _name.value = value
        _failures.value = emptyList()
        // Only Saved yields to Idle on an edit. Error and ReadOnly stay as they are.
        if (_state.value == AssistantNameState.Saved) _state.value = AssistantNameState.Idle
    }

    /**
     * Load the live name and remember it in the store. On failure the screen
     * shows an error built from the exception and the remembered name.
     */
    suspend fun load() {
        _state.value = AssistantNameState.Loading
        try {
            val assistant = api.assistantName(household.id)
            _name.value = assistant
            store.rememberAssistantName(household.id, assistant)
            // The role decides between an editable screen and ReadOnly. Either way the fetched
            // name is already in _name and the store.
            _state.value = if (HouseholdsApi.managesHouseholdSettings(household.role)) {
                AssistantNameState.Idle
            } else {
                AssistantNameState.ReadOnly(assistant)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = AssistantNameState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
        }
    }

    /**
     * Validate, then save. On success the server's echo becomes the shown name,
     * [onRenamed] is told it, and the state becomes [AssistantNameState.Saved].
     * A validation failure leaves the state untouched and sends nothing.
     */
    suspend fun submit() {
        // Invalid input returns before Submitting or any network call, so the state stays as it
        // was.
        val problems = problems(_name.value)
        if (problems.isNotEmpty()) {
            _failures.value = problems
            return
        }
        _failures.value = emptyList()
        _state.value = AssistantNameState.Submitting
        try {
            val saved = api.setAssistantName(household.id, _name.value)
            // The server's echo replaces the typed text, so the screen and the store show what was
            // actually saved.
            _name.value = saved
            store.rememberAssistantName(household.id, saved)
            onRenamed(saved)
            _state.value = AssistantNameState.Saved
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _failures.value = listOf(householdErrorMessage(e, store.rememberedAssistantName()))
            _state.value = AssistantNameState.Idle
        }
    }

    companion object {
        /** The most a name can be, counted in code points. */
        const val MAX_LENGTH = 64

        /** What is wrong with [name] once trimmed, empty when it is worth submitting. */
        fun problems(name: String): List<String> {
            val trimmed = name.trim()
            return when {
                trimmed.isEmpty() -> listOf("Give the assistant a name.")
                // Counting code points means a single emoji counts as one, though it is two chars.
                // Sixty-four emoji are 128 chars and still pass.
                trimmed.codePointCount(0, trimmed.length) > MAX_LENGTH ->
                    listOf("That is over 64 characters. Shorten it and try again.")
                else -> emptyList()
            }
        }
    }
}
