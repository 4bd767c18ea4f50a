/*
 * Drives a screen listing household people without a login and the things remembered about others,
 * published through a state flow. load reads the remember capability first, then the content.
 * remove deletes one fact and re-reads, keeping the earlier content visible while saving and after
 * a failure.
 */
package com.zalvazo.screens

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ChatApi
import com.zalvazo.net.HouseholdPerson
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PersonFact
import com.zalvazo.net.PersonFactsApi
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OthersRememberedViewModel(
  private val api: PersonFactsApi,
  private val households: HouseholdsApi,
  private val householdId: String,
  private val assistant: String?,
) {
  private val _state = MutableStateFlow<OthersState>(OthersState.Loading)
  val state: StateFlow<OthersState> = _state.asStateFlow()
  /**
   * False until load reads the people.remember capability, and stays false when that read fails.
   */
  private val _mayRemember = MutableStateFlow(false)
  val mayRemember: StateFlow<Boolean> = _mayRemember.asStateFlow()

  suspend fun load() {
    _state.value = OthersState.Loading
    _mayRemember.value =
      try {
        households.me(householdId).capabilities.contains("people.remember")
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        false
      }
    _state.value =
      try {
        shaped(read())
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        OthersState.Error(householdErrorMessage(e, assistant))
      }
  }

  suspend fun remove(fact: PersonFact) {
    // Only acts when the current state carries content (Populated, Saving, or Error with content);
    // Loading and Empty return without calling the server.
    val before = _state.value.content ?: return
    _state.value = OthersState.Saving(before)
    try {
      api.removeOther(householdId, fact.id)
      _state.value = shaped(read())
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      // A failed removal keeps the earlier list with a message rather than re-reading.
      _state.value =
        OthersState.Error(
          message = AssistantCopy.render("That didn't save. The list shows what {assistant} remembers now.", assistant),
          content = before,
        )
    }
  }

  private suspend fun read(): OthersContent {
    val people = api.people(householdId)
    // Only people without a login are kept.
    val things = people.filterNot(HouseholdPerson::hasLogin)
    // A missing route on the server leaves the remembered things unknown (null)
    return OthersContent(
      people = things,
      things = try { api.others(householdId) } catch (e: CancellationException) { throw e } catch (e: Exception) { if (ChatApi.routeIsMissing(e)) null else throw e },
    )
  }

  /**
   * Empty needs no people and a known, empty list of things: no people with things null stays
   * Populated.
   */
  private fun shaped(content: OthersContent): OthersState =
    if (content.people.isEmpty() && (content.things == null || content.things.isEmpty()) && content.things != null) OthersState.Empty else OthersState.Populated(content)
}
