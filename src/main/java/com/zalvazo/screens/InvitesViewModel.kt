/*
 * Holds the state of one household's invite list. load reads the invites and, only when there are
 * some, reads groups and members on a best-effort basis so rows can show labels and names. It then
 * publishes an InvitesState. revoke calls the API and rebuilds only the revoked row, or reloads
 * the list when the server reports the invite used or gone. revoking holds the id that is in
 * flight and blocks a second revoke until it clears, while failure carries revoke errors.
 */
package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ApiError
import com.zalvazo.net.ChatApi
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdGroup
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.Invite
import com.zalvazo.net.Member
import com.zalvazo.net.householdErrorMessage
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * clock supplies both the revocation timestamp and the time each row uses to work out its state,
 * so the two stay consistent.
 */
class InvitesViewModel(
    val household: Household,
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
    private val clock: () -> Instant = { Instant.now() },
) {

    private val _state = MutableStateFlow<InvitesState>(InvitesState.Loading)
    val state: StateFlow<InvitesState> = _state.asStateFlow()

    private val _failure = MutableStateFlow<String?>(null)
    val failure: StateFlow<String?> = _failure.asStateFlow()

    // Holds the id of the invite being revoked, or null when idle; revoke refuses to start while
    // it is set.
    private val _revoking = MutableStateFlow<String?>(null)
    val revoking: StateFlow<String?> =_revoking.asStateFlow()


    // group labels and member names used to present the rows; empty when those reads fail
    private var groups = listOf<HouseholdGroup>()
    private var roster = listOf<Member>()


    suspend fun load() {
        _state.value = InvitesState.Loading
        // Clears any earlier revoke message so a reload starts clean.
        _failure.value = null

        _state.value = try {
            val invites = api.invites(household.id)

            if (invites.isEmpty()) {
                InvitesState.Empty
            } else {
                // A failed read leaves an empty list, so rows fall back to raw group ids and to no
                // consumer name instead of failing the load.
                groups = bestEffort { api.groups(household.id) } ?: emptyList()
                roster = bestEffort { api.members(household.id) } ?: emptyList()
                InvitesState.Populated(invites.map(::row))
            }
        } catch (failure: CancellationException) {
            throw failure
        }
        catch (refusal: ApiError) {
            when {
                // 403 is checked first, so a forbidden response becomes Refused even if it would
                // also match the missing-route test.
                refusal.status == FORBIDDEN -> InvitesState.Refused

                // the server has no invites route
                ChatApi.routeIsMissing(refusal) -> InvitesState.Unavailable

                else -> InvitesState.Error(
                    householdErrorMessage(refusal, store.rememberedAssistantName())
                )
            }
        } catch (failure: Exception) {

            InvitesState.Error(
                householdErrorMessage(failure, store.rememberedAssistantName())
            )
        }
    }


    /*
    * Revoke an invite. The row stays in the list and is rebuilt with the revocation time.
    * */
    suspend fun revoke(row: InviteRow) {
        // A second revoke while one is running returns silently and does nothing.
        if (_revoking.value != null) return
        _revoking.value = row.id
        _failure.value = null

        try {
            api.revokeInvite(row.id, household.id)
            // Marks the revocation locally with an ISO-8601 UTC string from clock() instead of
            // re-reading the list.
            val revoked = row.invite.copy(revokedAt = DateTimeFormatter.ISO_INSTANT.format(clock()))
            // Only the matching row is rebuilt, using the cached groups and roster; every other
            // row is kept as it was.
            _state.value = InvitesState.Populated(
                _state.value.rows.map { if (it.id == row.id) row(revoked) else it}
            )
        } catch (failure: CancellationException) {
            throw failure
        } catch (refusal: ApiError) {
            when (refusal.status) {
                // the invite was already used or is gone, re-read the list to show its
                // current state
                ALREADY_USED, NOT_FOUND -> load()
                else -> Unit
            }
            // Set after load() because load clears _failure; the other order would lose the
            // message. For other statuses the list stays unchanged and only this message appears.
            _failure.value = householdErrorMessage(refusal, store.rememberedAssistantName())
        } catch (refusal: Exception) {
            _failure.value = householdErrorMessage(refusal, store.rememberedAssistantName())
        } finally {
            // Runs on success, error and cancellation alike, so the revoke guard is always
            // released.
            _revoking.value = null
        }
    }


    /*
    * Builds the row for an invite, naming its groups and consumer from the cached reads
    * */
    private fun row(invite: Invite): InviteRow =
        InviteRow(
            invite = invite,
            state = invite.state(clock()),
            groups = groupNames(invite.groupIds, groups),
            usedBy = consumer(invite, roster)
        )


    /*
    * Optional reads that only improve presentation; a failure yields null
    * */
    private suspend fun <T> bestEffort(read: suspend () -> T): T? =
        try {
            read()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            null
        }

    companion object {
        // HTTP statuses the screen handles.
        const val FORBIDDEN = 403
        const val NOT_FOUND = 404
        const val ALREADY_USED = 409



        /**
         * Ids with no matching group show as the id itself; for example, ids a and b with only a
         * labelled Kids give Kids and b.
         */
        fun groupNames(ids: List<String>, groups: List<HouseholdGroup>): List<String> {
            return ids.map { id ->
                groups.firstOrNull { it.id == id }?.label ?: id
            }

        }


        /**
         * Returns null when the invite is unused or its consumer is not in the roster, as happens
         * after a failed members read.
         */
        fun consumer(invite: Invite, roster: List<Member>): String? {
            val consumedBy = invite.consumedBy ?: return null
            return roster.firstOrNull { it.accountId == consumedBy }?.let { memberDisplayName(it) }
        }
    }
}
