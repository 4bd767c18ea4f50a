package com.zalvazo.screens

import com.zalvazo.net.ApiError
import com.zalvazo.net.HouseholdsApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The invite-by-email dialog's logic, held apart from the screen. It calls
 * one endpoint of [HouseholdsApi] for the home whose id it was given.
 */
public class InviteByEmailViewModel(
    private val api: HouseholdsApi,
    private val householdId: String,
) {
    private val _state = MutableStateFlow<InviteByEmailState>(InviteByEmailState.Idle)

    /** The dialog's state. [InviteByEmailState.Sending] while the call is in flight. */
    val state: StateFlow<InviteByEmailState> = _state.asStateFlow()

    /**
     * Send the invitation by email.
     *
     * [email] is trimmed before anything else. A value that is not recognisably
     * an address is refused here and never reaches the API. It is also refused
     * while a send is in flight, so a double-tap cannot send the letter twice.
     *
     * @param email the typed address.
     */
    public suspend fun send(email: String) {
        val address = email.trim()
        // An address that passes while a send is in flight returns without touching the state, so
        // the earlier send's outcome stands.
        if (!looksLikeAnAddress(address) || state.value is InviteByEmailState.Sending) {
            if (!looksLikeAnAddress(address)) {
                _state.value = InviteByEmailState.Error(
                    "That didn't send. Check the address and try again.",
                )
            }
            return
        }

        // Set before the call so that a second send sees Sending and returns early.
        _state.value = InviteByEmailState.Sending
        // Each outcome below replaces Sending. A cancelled call rethrows and leaves Sending as it
        // was set.
        _state.value = try {
            api.emailInvite(householdId, address)
            InviteByEmailState.Sent(address)
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate, not be reported as a
            // failed send.
            throw e
        } catch (e: ApiError) {
            // Every status except 403 and 429 shows the same message as a malformed address.
            when (e.status) {
                // Forbidden: this seat may not invite.
                403 -> InviteByEmailState.Refused(
                    "Your seat in this home can't invite people.",
                )

                // Too many requests: the daily limit has been reached.
                429 -> InviteByEmailState.Refused(
                    "That's as many invitations as can go out today. "
                        + "Try again tomorrow.",
                )

                else -> InviteByEmailState.Error(
                    "That didn't send. Check the address and try again.",
                )
            }
        } catch (e: Exception) {
            InviteByEmailState.Error("That didn't send. Check the address and try again.")
        }
    }

    public companion object {
        /**
         * A cheap read on whether [value] could be an address. Not validation
         * in the RFC sense.
         */
        public fun looksLikeAnAddress(value: String): Boolean {
            val at = value.indexOf('@')
            return at > 0 &&
                at < value.length - 1 &&
                !value.contains(' ') &&
                value.indexOf('.', at) > at + 1
        }
    }
}
