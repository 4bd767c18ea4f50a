/*
 * Holds a household-creation form as state flows for the name, the submit status and the created
 * result. submit trims the name and checks it locally with problems, then either shows those
 * errors or calls api.create. On success it stores the returned household and goes back to Idle. A
 * failure becomes one message built with the store's remembered assistant name.
 */
package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.CreatedHousehold
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Creates a household from the entered name. On success [created] holds the
 * household the server returned.
 */
class CreateHouseholdViewModel(
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
) {
    private val _state = MutableStateFlow<CreateHouseholdState>(CreateHouseholdState.Idle)
    val state: StateFlow<CreateHouseholdState> = _state.asStateFlow()

    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()

    private val _created = MutableStateFlow<CreatedHousehold?>(null)
    val created: StateFlow<CreatedHousehold?> = _created.asStateFlow()

    fun onNameChange(value: String) {
        _name.value = value
    }

    suspend fun submit() {
        // "  Home " is sent as "Home"; a name of only spaces trims to "" and fails validation.
        val trimmed = _name.value.trim()
        val problems = problems(trimmed)
        if (problems.isNotEmpty()) {
            _state.value = CreateHouseholdState.Error(problems)
            return
        }

        _state.value = CreateHouseholdState.Submitting
        try {
            _created.value = api.create(trimmed)
            _state.value = CreateHouseholdState.Idle
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = CreateHouseholdState.Error(
                listOf(householdErrorMessage(e, store.rememberedAssistantName())),
            )
        }
    }

    /**
     * problems trims again, so it also works on raw input: "   " yields one message.
     */
    companion object {
        /** Client-side problems worth catching before a round trip. Empty means submittable. */
        fun problems(name: String): List<String> =
            if (name.trim().isEmpty()) listOf("Give the household a name.") else emptyList()
    }
}
