package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.MintedInvite
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Presentation logic for the members screen.
 *
 * [invite] holds the invite returned by the server. [inviteError] captures a mint failure so
 * the UI can show a retry state.
 */
class MembersViewModel(val household: Household, val api: HouseholdsApi,
		val store: ActiveHouseholdStore) {
	private val _state = MutableStateFlow<MembersState>(MembersState.Loading)
	val state: StateFlow<MembersState> = _state.asStateFlow()

	/** Non-null once an invite was created and the server returned it. */
	private val _invite = MutableStateFlow<MintedInvite?>(null)
	val invite: StateFlow<MintedInvite?> = _invite.asStateFlow()

	/** Non-null when the most recent invite mint failed. Cleared at the start of each attempt. */
	private val _inviteError = MutableStateFlow<String?>(null)
	val inviteError: StateFlow<String?> = _inviteError.asStateFlow()

	suspend fun load() {
		// Loading is set before the call, so a reload never shows the previous roster or error
		// while waiting.
		_state.value = MembersState.Loading
		_state.value = try {
			val members = api.members(household.id)
			if (members.isEmpty()) MembersState.Empty else MembersState.Populated(members)
		} catch (e: CancellationException) {
			throw e
		} catch (e: Exception) {
			MembersState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
		}
	}

	/**
	 * Requests an invite for the household and stores the returned [MintedInvite] in [invite].
	 * On error, [invite] is cleared and [inviteError] is set.
	 */
	suspend fun createInvite() {
		// Cleared first so that an earlier failure is not shown during or after a new attempt.
		_inviteError.value = null
		try {
			_invite.value = api.invite(household.id)
		} catch (e: CancellationException) {
			throw e
		} catch (e: Exception) {
			// Dropping any earlier invite means invite and inviteError are never both set once a
			// call returns.
			_invite.value = null
			_inviteError.value = householdErrorMessage(e, store.rememberedAssistantName())
		}
	}

	companion object {
		/** True only for the owner role. */
		fun showsOwnership(role: String): Boolean = role == "owner"

		/** Ownership transfer is not offered. */
		const val OWNERSHIP_TRANSFER_AVAILABLE: Boolean = false
	}
}
