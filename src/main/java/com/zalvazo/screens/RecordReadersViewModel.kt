package com.zalvazo.screens

import com.zalvazo.net.Member
import com.zalvazo.net.RecordGrantee
import com.zalvazo.net.RecordGrantsApi
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives one record's audience: the people who can read it. State lives on a
 * [StateFlow]; [grant] and [revoke] are the two writes and each one ends by
 * re-reading the list from the server, so the screen shows what is really true
 * and drops any stale row.
 *
 * A failed write surfaces as an error but keeps the rows that were on screen.
 */
class RecordReadersViewModel(
    private val api: RecordGrantsApi,
    private val householdId: String,
    private val subject: String,
) {
    private val _state = MutableStateFlow<RecordReadersState>(RecordReadersState.Loading)
    val state: StateFlow<RecordReadersState> = _state.asStateFlow()

    /** Load the audience. Failure replaces the loading wheel with a message. */
    suspend fun load() {
        // This resets to Loading even from Populated, so a reload shows the wheel instead of stale
        // rows.
        _state.value = RecordReadersState.Loading
        // CancellationException is rethrown before the general catch, so a cancelled coroutine
        // ends quietly and never shows as an error message.
        try {
            _state.value =
                RecordReadersState.Populated(api.grantees(householdId, subject))
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            _state.value = RecordReadersState.Error(householdErrorMessage(e))
        }
    }

    /** Let [grantee] read this record. */
    suspend fun grant(grantee: String) = change { api.grant(householdId, subject, grantee) }

    /** Take [grantee]'s read of this record back. */
    suspend fun revoke(grantee: String) = change { api.revoke(householdId, subject, grantee) }

    private suspend fun change(write: suspend () -> Unit) {
        // Taken before the Saving state replaces it, so a failed write can put these same rows
        // back on screen.
        val held = _state.value.grantees
        _state.value = RecordReadersState.Saving(held)
        try {
            write()
            _state.value =
                RecordReadersState.Populated(api.grantees(householdId, subject))
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // A failure in either the write or the re-read lands here, and the rows held before
            // the change are kept.
            _state.value = RecordReadersState.Error(
                message = "That change did not save. The list shows who can see them now.",
                grantees = held,
            )
        }
    }

    companion object {
        /**
         * The roster people who could still be *added*: members without a person id
         * and the record's own subject are left out, and nobody already on the
         * audience is offered again.
         */
        fun candidates(
            roster: List<Member>,
            subject: String,
            grantees: List<RecordGrantee>,
        ): List<Member> = roster.filter { member ->
            val id = member.personId
            // A member with no person id can't be matched against a grantee, so it is never
            // offered.
            id != null &&
                id != subject &&
                grantees.none { it.granteePersonId == id }
        }
    }
}
