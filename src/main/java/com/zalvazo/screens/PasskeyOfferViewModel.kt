package com.zalvazo.screens

import com.zalvazo.net.PasskeyAuthenticator
import com.zalvazo.net.PasskeyContext
import com.zalvazo.net.PasskeyCopy
import com.zalvazo.net.PasskeyEnrolment
import com.zalvazo.net.PasskeysApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Suggests a passkey the first time someone who still relies on a password signs
 * in.
 *
 * It asks once and never again.
 */
class PasskeyOfferViewModel(
    private val api: PasskeysApi,
    private val authenticator: PasskeyAuthenticator,
    private val memory: PasskeyOfferMemory,
    private val label: String,
) {
    private val _asking = MutableStateFlow(false)
    val asking: StateFlow<Boolean> = _asking.asStateFlow()

    private val _failure = MutableStateFlow<String?>(null)
    val failure: StateFlow<String?> = _failure.asStateFlow()

    /**
     * Examines whether to offer.
     */
    suspend fun check(afterPasswordSignIn: Boolean) {
        // Only a password sign-in leads to the offer.
        if (!afterPasswordSignIn) return
        // Already asked.
        if (memory.offered) return
        // If one is listed, the question is answered whatever anything else says.
        val existing = try {
            api.list()
        } catch (error: CancellationException) {
            // Rethrown so cancelling the caller is not mistaken for a failed listing.
            throw error
        } catch (_: Exception) {
            // No list means no verdict, and no verdict means no question.
            return
        }
        // Not recorded as offered here, so a later password sign-in lists again.
        if (existing.isNotEmpty()) return

        // Recorded before showing, so the prompt appears once even if it is never answered.
        memory.offered = true
        _asking.value = true
    }

    /**
     * Closes the prompt and enrols a passkey, reporting any failure.
     */
    suspend fun accept() {
        // Cleared first so the prompt is gone during enrolment and never shows alongside the
        // failure.
        _asking.value = false
        try {
            PasskeyEnrolment.add(api, authenticator, label)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Replaces any unacknowledged earlier message.
            _failure.value = PasskeyCopy.message(error, PasskeyContext.Add)
        }
    }

    fun decline() {
        _asking.value = false
    }

    /** Acknowledges a failure that happened after the yes/no. */
    fun dismissFailure() {
        _failure.value = null
    }
}
