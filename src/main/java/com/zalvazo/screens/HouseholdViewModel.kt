package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ApiError
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.Member
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State for one household's screen: the roster, the caller's own person id,
 * the open question, and Leave and Close.
 *
 * [seatsChanged] receives the fresh household list after a successful Leave
 * or Close.
 */
class HouseholdViewModel(
    val household: Household,
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
    private val seatsChanged: (suspend (List<Household>) -> Unit)? = null,
) {
    private val _state = MutableStateFlow<HouseholdStep>(HouseholdStep.Idle)
    val state: StateFlow<HouseholdStep> = _state.asStateFlow()

    /** Who is in this household, filled by [load]. */
    private val _roster = MutableStateFlow<List<Member>>(emptyList())
    val roster: StateFlow<List<Member>> = _roster.asStateFlow()

    private val _mePersonId = MutableStateFlow<String?>(null)
    val mePersonId: StateFlow<String?> = _mePersonId.asStateFlow()

    private val _asking = MutableStateFlow<HouseholdAsking?>(null)
    val asking: StateFlow<HouseholdAsking?> = _asking.asStateFlow()

    /** Whether this handle's role manages the household's settings. */
    val mayClose: Boolean
        get() = HouseholdsApi.managesHouseholdSettings(household.role)

    /**
     * True only while a Leave or Close call is in flight.
     */
    val isBusy: Boolean get() =
        _state.value == HouseholdStep.Leaving || _state.value == HouseholdStep.Closing

    fun ask(which: HouseholdAsking) {
        _asking.value = which
    }

    fun stopAsking() {
        _asking.value = null
    }

    /** Loads the roster and the caller's own person id. A failure leaves an
     *  empty roster or no person id rather than throwing. */
    suspend fun load() {
        // The roster and the person id are fetched separately, so one failing does not keep the
        // other from loading.
        _roster.value = try {
            api.members(household.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        _mePersonId.value = try {
            api.me(household.id).personId
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /** Status codes the server answers with when it refuses a Leave or Close. */
    companion object {
        /**
         * Both refusals share the same status. Leave reads 409 only as STRANDED and Close reads it
         * only as ALREADY_CLOSED, so the message depends on which call got it.
         */
        const val STRANDED = 409
        const val ALREADY_CLOSED = 409

        /**
         * Whether [me] is the only person left among the roster's members who
         * manage household settings. False when nobody manages them.
         */
        fun wouldStrand(roster: List<Member>, me: String?): Boolean {
            val managers = roster.filter { HouseholdsApi.managesHouseholdSettings(it.role) }
            // A manager with a null person id never counts as the caller, so a null me gives
            // false. Managers [A] with me A gives true; [A, B] with me A gives false.
            return managers.isNotEmpty() && managers.all { it.personId != null && it.personId == me }
        }
    }

    /** Leaves the household and, on success, reloads the household list. */
    suspend fun leave(): Boolean {
        // The open question is dismissed before the call, so it is gone whatever the outcome.
        _asking.value = null
        _state.value = HouseholdStep.Leaving
        val gone = try {
            api.leave(household.id)
            // The state is set to Idle before the list refresh, so a slow or failed refresh never
            // leaves the screen busy.
            _state.value = HouseholdStep.Idle
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            _state.value = if (e.status == STRANDED)
                HouseholdStep.Error("You are the only person in the Creator group. Add somebody else to it before you leave.")
            else
                HouseholdStep.Error(householdErrorMessage(e, store.rememberedAssistantName()))
            false
        } catch (e: Exception) {
            _state.value = HouseholdStep.Error(householdErrorMessage(e, store.rememberedAssistantName()))
            false
        }
        // The list is refreshed only after a successful Leave. A failed refresh does not change
        // the returned result.
        if (gone) refreshLocation()
        return gone
    }

    /** Closes the household and, on success, reloads the household list. */
    suspend fun close(): Boolean {
        _asking.value = null
        _state.value = HouseholdStep.Closing
        val done = try {
            api.close(household.id)
            _state.value = HouseholdStep.Idle
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            _state.value = if (e.status == ALREADY_CLOSED)
                HouseholdStep.Error("This household was closed. Nothing in it can be opened.")
            else
                HouseholdStep.Error(householdErrorMessage(e, store.rememberedAssistantName()))
            false
        } catch (e: Exception) {
            _state.value = HouseholdStep.Error(householdErrorMessage(e, store.rememberedAssistantName()))
            false
        }
        if (done) refreshLocation()
        return done
    }

    /** Fetches the household list again and hands it to [seatsChanged];
     *  a failed fetch is ignored. */
    private suspend fun refreshLocation() {
        // With no callback there is nothing to hand the list to, so the fetch is skipped.
        val seatsChanged = seatsChanged ?: return
        val seats = try {
            api.list()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        seatsChanged(seats)
    }
}
