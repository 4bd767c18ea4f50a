package com.zalvazo.screens

import com.zalvazo.net.ApiError
import com.zalvazo.net.Session
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ForgotPasswordViewModel(private val session: Session) {
    private val _state = MutableStateFlow(ForgotPasswordState.IDLE)
    val state: StateFlow<ForgotPasswordState> = _state.asStateFlow()

    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    fun onEmailChange(value: String) {
        _email.value = value
        if (_state.value == ForgotPasswordState.OFFLINE) _state.value = ForgotPasswordState.IDLE
    }

    /** Enabled once a non-blank address is present and no request is in flight. */
    val canSubmit: Boolean
        get() = _email.value.trim().isNotEmpty() && _state.value != ForgotPasswordState.SUBMITTING

    suspend fun submit() {
        // A second call while SUBMITTING, or with a blank address, returns here.
        if (!canSubmit) return
        _state.value = ForgotPasswordState.SUBMITTING
        try {
            session.requestPasswordReset(_email.value.trim())
            _state.value = ForgotPasswordState.SENT
        } catch (error: ApiError) {
            // Anything but an outage reads the same as a success, so the
            // screen never tells whether an account exists.
            _state.value = ForgotPasswordState.SENT
        } catch (error: IOException) {
            _state.value = ForgotPasswordState.OFFLINE
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure also reads as SENT, like ApiError.
            _state.value = ForgotPasswordState.SENT
        }
    }
}
