/*
 * Runs two confirm-then-act actions, forgetting a record and closing a login, each with its own
 * step flow, while a shared asking flow holds the confirm dialog that is open. Callers open a
 * dialog with ask, then call the matching confirm function from a coroutine. That function clears
 * the dialog, marks its step Working, runs the injected suspend action and ends in Done or Error.
 * On cancellation the step is left as Working.
 */
package com.zalvazo.screens

import com.zalvazo.net.ApiError
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ClearRecordViewModel(
    private val assistant: String?,
    private val onForget: suspend () -> Unit,
    private val onCloseLogin: suspend () -> Unit,
) {
    /**
     * Each action has its own flow, so a failed forget does not hide the state of a login close,
     * and isBusy reads both.
     */
    private val _forget = MutableStateFlow<ClearRecordStep>(ClearRecordStep.Idle)
    val forget: StateFlow<ClearRecordStep> = _forget.asStateFlow()

    private val _login = MutableStateFlow<ClearRecordStep>(ClearRecordStep.Idle)
    val login: StateFlow<ClearRecordStep> = _login.asStateFlow()

    /** Confirm dialogs are one-at-a-time - opening one closes the other. */
    private val _asking = MutableStateFlow<ClearRecordAsking?>(null)
    val asking: StateFlow<ClearRecordAsking?> = _asking.asStateFlow()

    /** True while either action is working. */
    val isBusy: Boolean
        get() = _forget.value == ClearRecordStep.Working ||
            _login.value == ClearRecordStep.Working

    fun ask(which: ClearRecordAsking) {
        _asking.value = which
    }

    fun stopAsking() {
        _asking.value = null
    }

    suspend fun confirmForget() {
        _asking.value = null
        _forget.value = ClearRecordStep.Working
        try {
            onForget()
            _forget.value = ClearRecordStep.Done
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            _forget.value =
                ClearRecordStep.Error(householdErrorMessage(failure, assistant))
        }
    }

    suspend fun confirmCloseLogin() {
        _asking.value = null
        _login.value = ClearRecordStep.Working
        try {
            onCloseLogin()
            _login.value = ClearRecordStep.Done
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: ApiError) {
            // Already closed counts as done.
            if (failure.status == 404) {
                _login.value = ClearRecordStep.Done
            } else {
                // Any other status, such as 500, ends in Error with a message built from the
                // failure and assistant.
                _login.value =
                    ClearRecordStep.Error(householdErrorMessage(failure, assistant))
            }
        } catch (failure: Exception) {
            _login.value =
                ClearRecordStep.Error(householdErrorMessage(failure, assistant))
        }
    }
}
