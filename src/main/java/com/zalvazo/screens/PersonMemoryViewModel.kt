package com.zalvazo.screens

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PersonFact
import com.zalvazo.net.PersonFactsApi
import com.zalvazo.net.householdErrorMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Loads, adds and removes the facts remembered about one person.
 *
 * A change shows as a change: after a write the list is replaced by the list read back from
 * the server; a write that fails keeps the list that was shown before it.
 *
 * [state] is the screen. [mayRemember] is the only thing the member's capabilities change.
 */
class PersonMemoryViewModel(
    private val api: PersonFactsApi,
    private val households: HouseholdsApi,
    private val householdId: String,
    private val personId: String,
    private val assistant: String?,
) {
    private val _state = MutableStateFlow<PersonMemoryState>(PersonMemoryState.Loading)
    val state: StateFlow<PersonMemoryState> = _state.asStateFlow()

    private val _mayRemember = MutableStateFlow(false)
    val mayRemember: StateFlow<Boolean> = _mayRemember.asStateFlow()

    suspend fun load() {
        _state.value = PersonMemoryState.Loading
        // Only a member with the people.remember capability may add facts; a failed lookup means no.
        _mayRemember.value = try {
            households.me(householdId).capabilities.contains("people.remember")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        // A failed capability lookup does not stop the facts from loading.
        _state.value = readFacts()
    }

    /**
     * Remember a fact in the member's own words. Blank input is ignored.
     */
    suspend fun remember(body: String) {
        // Surrounding whitespace is dropped, so "  tea " is sent as "tea" and whitespace-only
        // input starts no save.
        val text = body.trim()
        if (text.isEmpty()) return
        change { api.remember(householdId, personId, text) }
    }

    suspend fun remove(fact: PersonFact) = change { api.remove(householdId, personId, fact.id) }

    /** Saving shows the current list; on success the settled state shows the list read back
     *  from the server. */
    private suspend fun change(write: suspend () -> Unit) {
        // Read before Saving replaces the state, so a failed write can put this list back.
        val shown = _state.value.facts
        _state.value = PersonMemoryState.Saving(shown)
        try {
            write()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keep the list that was shown before the change and say the failure plainly.
            _state.value = PersonMemoryState.Error(
                AssistantCopy.render(
                    "That didn't save. The list shows what {assistant} remembers now.",
                    assistant,
                ),
                facts = shown,
            )
            return
        }
        // The list read back from the server replaces the shown one. The write is never
        // applied locally. A failed read-back is a load failure, not a failed save.
        _state.value = readFacts()
    }

    /** The facts read from the server, or the load failure in their place. */
    private suspend fun readFacts(): PersonMemoryState = try {
        shaped(api.facts(householdId, personId))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        PersonMemoryState.Error(householdErrorMessage(e, assistant))
    }

    /**
     * An empty list settles as Empty, so this never yields Populated with no facts.
     */
    private fun shaped(facts: List<PersonFact>): PersonMemoryState =
        if (facts.isEmpty()) PersonMemoryState.Empty else PersonMemoryState.Populated(facts)
}
