package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.CallerIdentity
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.Member
import com.zalvazo.net.householdErrorMessage
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The state machine behind Safe Mode; it knows nothing about rendering.
 */
class SafeModeViewModel(
    val household: Household,
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
) {
    private val _state = MutableStateFlow<SafeModeState>(SafeModeState.Loading)
    val state: StateFlow<SafeModeState> = _state.asStateFlow()

    /** The last failed write, as a sentence to show. */
    private val _failure = MutableStateFlow<String?>(null)
    val failure: StateFlow<String?> = _failure.asStateFlow()

    /** Whether the caller may record dates of birth here. */
    private val _mayRecordDates = MutableStateFlow(false)
    val mayRecordDates: StateFlow<Boolean> = _mayRecordDates.asStateFlow()

    suspend fun load() {
        _state.value = SafeModeState.Loading
        _failure.value = null
        // Cancellation is rethrown rather than turned into an Error state, so cancelling the
        // calling coroutine still stops it.
        _state.value = try {
            val members = api.members(household.id)
            if (members.isEmpty()) {
                SafeModeState.Empty
            } else {
                // A failed identity read does not fail the page: without it the
                // role alone decides what the caller may do.
                val me = try {
                    api.me(household.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // With no identity, both this and the managing check fall back to the household
                // role.
                _mayRecordDates.value = invites(me, household.role)
                if (manages(me, household.role)) {
                    SafeModeState.Populated(people(members, me))
                } else {
                    SafeModeState.ReadOnly(people(members, me))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SafeModeState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
        }
    }

    /**
     * Switch Safe Mode for one person. Only the managing view can do this, and
     * nobody may turn their own Safe Mode off. A failed write puts the toggle back.
     */
    suspend fun setSafeMode(next: Boolean, person: SafeModePerson) {
        // Only the managing view writes Safe Mode. setDateOfBirth has no such check and also runs
        // from ReadOnly.
        if (_state.value !is SafeModeState.Populated) return
        // A member without a personId cannot be written, so the call does nothing.
        val personId = person.member.personId ?: return
        if (person.isSaving) return
        // Once your own Safe Mode is on, no request for you goes through, whatever next is.
        if (person.isYou && person.isOn) return
        _failure.value = null
        // The toggle moves before the server answers. On failure it returns to person.isOn as it
        // was when this was called.
        update(person.id) { it.copy(isOn = next, isSaving = true) }
        try {
            api.setSafeMode(household.id, personId, next)
            update(person.id) { it.copy(isSaving = false) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            update(person.id) { it.copy(isOn = person.isOn, isSaving = false) }
            _failure.value =
                "That did not save, and nothing changed. " +
                    householdErrorMessage(e, store.rememberedAssistantName())
        }
    }

    /**
     * Record a person's date of birth. The server answers whether that makes them
     * a minor, and a minor always ends up with Safe Mode on.
     */
    suspend fun setDateOfBirth(date: String?, person: SafeModePerson) {
        val personId = person.member.personId ?: return
        // One write at a time per person.
        if (person.isSavingDate) return
        // The refusal is checked here as well, so it holds for any caller, not just the screen.
        if (refusalForDate(person, _mayRecordDates.value) != null) return
        _failure.value = null
        update(person.id) { it.copy(isSavingDate = true) }
        try {
            val result = api.setDateOfBirth(household.id, personId, date)
            // The server's answer decides whether this person is a minor.
            update(person.id) {
                it.copy(
                    isMinor = result.isMinor,
                    isOn = it.isOn || result.isMinor,
                    isSavingDate = false,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            update(person.id) { it.copy(isSavingDate = false) }
            _failure.value =
                "That did not save, and the date is unchanged. " +
                    householdErrorMessage(e, store.rememberedAssistantName())
        }
    }

    /** Change one person in whichever list is shown. */
    private fun update(id: String, change: (SafeModePerson) -> SafeModePerson) {
        val current = _state.value
        val people = when (current) {
            is SafeModeState.Populated -> current.people
            is SafeModeState.ReadOnly -> current.people
            else -> return
        }
        // Every entry with a matching id changes. When neither list is shown, the change is
        // dropped.
        val updated = people.map { if (it.id == id) change(it) else it }
        // The variant is kept, so an edit never turns a ReadOnly list into a Populated one.
        _state.value = when (current) {
            is SafeModeState.ReadOnly -> SafeModeState.ReadOnly(updated)
            else -> SafeModeState.Populated(updated)
        }
    }

    companion object {
        const val MANAGE_CAPABILITY = "groups.manage"

        const val INVITE_CAPABILITY = "people.invite"

        /** Without capabilities from the server, the role decides. */
        fun manages(me: CallerIdentity?, role: String): Boolean =
            me?.capabilities?.contains(MANAGE_CAPABILITY)
                ?: HouseholdsApi.managesHouseholdSettings(role)

        /**
         * As with manages, a capability list that lacks the entry means false. The role counts
         * only when capabilities are null.
         */
        fun invites(me: CallerIdentity?, role: String): Boolean =
            me?.capabilities?.contains(INVITE_CAPABILITY)
                ?: HouseholdsApi.managesHouseholdSettings(role)

        /**
         * Why a date cannot be recorded, or null when it can.
         */
        fun refusalForDate(person: SafeModePerson, invites: Boolean): String? = when {
            !invites ->
                "Recording a date of birth belongs to whoever may invite people into this household."
            person.isYou && person.isMinor ->
                "You cannot change your own date of birth while the app has you down as a " +
                    "child. Somebody who may invite people here can correct it."
            else -> null
        }

        fun dateAnswer(person: SafeModePerson): String =
            if (person.isMinor) "The app has this person down as a child." else
                "The app does not have this person down as a child."

        /** The earliest date of birth that is still under 18 on [today]. */
        fun dateFloor(today: LocalDate = LocalDate.now()): LocalDate =
            today.minusYears(18).plusDays(1)

        /** Eight years before [today]. */
        fun dateOpensOn(today: LocalDate = LocalDate.now()): LocalDate =
            today.minusYears(8)

        /** The wire format: ISO 8601 dates in a fixed locale. */
        fun wireDate(date: LocalDate): String = date.format(wireFormat)

        /**
         * Locale.US keeps the digits ASCII whatever the device locale is.
         */
        private val wireFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)

        /**
         * isYou needs a non-null personId, so two members without one never match the caller. A
         * missing safeMode or isMinor reads as false.
         */
        fun people(members: List<Member>, me: CallerIdentity?): List<SafeModePerson> =
            members.map { member ->
                SafeModePerson(
                    member = member,
                    isOn = member.safeMode ?: false,
                    isSaving = false,
                    isYou = me?.personId != null && me.personId == member.personId,
                    isMinor = member.isMinor == true,
                )
            }
    }
}
