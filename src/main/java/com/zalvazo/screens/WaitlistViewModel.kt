package com.zalvazo.screens

import com.zalvazo.net.ApiError
import com.zalvazo.net.WaitlistApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Submits an email to the waitlist.
 *
 * Names what happened instead of reporting what it received: a `409` means the address is already
 * signed up, which is the outcome this screen wants, so it lands on [WaitlistState.Joined]. A `400`
 * asks for an address with an @ in it; any other failure offers the website instead.
 */
class WaitlistViewModel(val api: WaitlistApi) {
    private val _state = MutableStateFlow<WaitlistState>(WaitlistState.Idle)
    val state: StateFlow<WaitlistState> = _state.asStateFlow()

    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    /**
     * Whitespace-only input counts as empty, and a submit in flight blocks another.
     */
    val canSubmit: Boolean get() = _email.value.trim().isNotEmpty() && _state.value != WaitlistState.Submitting

    fun onEmailChange(value: String) {
        _email.value = value
        // Editing clears a failure rather than leaving it stale.
        if (_state.value is WaitlistState.Failed) _state.value = WaitlistState.Idle
    }

    suspend fun submit() {
        // Checked again here, so a call that skips the button's own check still does nothing.
        if (!canSubmit) return
        // Set before the request, so canSubmit is false for its whole length.
        _state.value = WaitlistState.Submitting
        _state.value = try {
            api.join(_email.value.trim())
            WaitlistState.Joined
        } catch (error: ApiError) {
            // ApiError is caught before the general handler, so its status can pick the state.
            when (error.status) {
                409 -> WaitlistState.Joined
                400 -> WaitlistState.Failed("Enter an email address with an @ in it.", offersSite = false)
                else -> WaitlistState.Failed(
                    "The waitlist could not be reached. Try again, or join on the website.",
                    offersSite = true,
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is passed on, not turned into a message.
            throw error
        } catch (error: Exception) {
            // Any other failure reads the same as an unexpected status.
            WaitlistState.Failed(
                "The waitlist could not be reached. Try again, or join on the website.",
                offersSite = true,
            )
        }
    }
}
