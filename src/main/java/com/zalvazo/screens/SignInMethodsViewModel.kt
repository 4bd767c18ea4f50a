package com.zalvazo.screens

import com.zalvazo.net.PasskeyAuthenticator
import com.zalvazo.net.PasskeyContext
import com.zalvazo.net.PasskeyCopy
import com.zalvazo.net.PasskeyEnrolment
import com.zalvazo.net.PasskeyRow
import com.zalvazo.net.PasskeysApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State and intents for the Sign-in Methods screen.
 */
class SignInMethodsViewModel(
    private val api: PasskeysApi,
    private val authenticator: PasskeyAuthenticator,
    /** The label given to a new passkey when it is created. */
    private val label: String,
) {
    private val _state = MutableStateFlow(SignInMethodsState.LOADING)
    val state: StateFlow<SignInMethodsState> = _state.asStateFlow()

    private val _passkeys = MutableStateFlow<List<PasskeyRow>>(emptyList())
    val passkeys: StateFlow<List<PasskeyRow>> = _passkeys.asStateFlow()

    /** A short human note for the last add/remove outcome. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /** The id of the passkey currently being removed, so its row can show a busy state. */
    private val _removing = MutableStateFlow<String?>(null)
    val removing: StateFlow<String?> = _removing.asStateFlow()

    private val _switchedOff = MutableStateFlow(false)
    val switchedOff: StateFlow<Boolean> = _switchedOff.asStateFlow()

    /** Reloads the passkey list from the server. */
    suspend fun load() {
        // A reload keeps the old rows in passkeys while state shows LOADING until the new list
        // arrives.
        _state.value = SignInMethodsState.LOADING
        try {
            _passkeys.value = api.list()
            settle()
        } catch (cancel: CancellationException) {
            // Cancellation is rethrown ahead of the general catch, so a cancelled load ends the
            // coroutine instead of showing ERROR.
            throw cancel
        } catch (error: Exception) {
            // A missing route switches the feature off instead of showing ERROR; state then stays
            // LOADING.
            if (PasskeysApi.routeIsMissing(error)) {
                _switchedOff.value = true
            } else {
                _state.value = SignInMethodsState.ERROR
            }
        }
    }

    /** Enrols a new passkey and appends it to the list. */
    suspend fun add() {
        // Ignore a second call while an add is already running.
        if (_state.value == SignInMethodsState.ADDING) return
        _notice.value = null
        _state.value = SignInMethodsState.ADDING
        try {
            val added = PasskeyEnrolment.add(api, authenticator, label)
            // The new row goes at the end of the current list, without reloading from the server.
            _passkeys.value = _passkeys.value + added
        } catch (cancel: CancellationException) {
            // Restore the real state before rethrowing, so a cancelled add never leaves the
            // screen in ADDING.
            settle()
            throw cancel
        } catch (error: Exception) {
            if (PasskeysApi.routeIsMissing(error)) _switchedOff.value = true
            else {
                _notice.value = PasskeyCopy.message(error, PasskeyContext.Add)
            }
        }
        // Runs after both success and ordinary failure, so ADDING is always left unless the add
        // was cancelled.
        settle()
    }

    /** Removes one passkey. An already-gone passkey is treated as success (idempotent). */
    suspend fun remove(id: String) {
        _notice.value = null
        _removing.value = id
        try {
            api.remove(id)
            removeRow(id)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: Exception) {
            when {
                // A passkey already gone on the server is dropped locally as if removal had
                // succeeded.
                PasskeysApi.alreadyRemoved(error) -> removeRow(id)
                PasskeysApi.routeIsMissing(error) -> _switchedOff.value = true
                else -> _notice.value = PasskeyCopy.message(error, PasskeyContext.Add)
            }
        } finally {
            // Cleared in finally so the row's busy state resets even on cancellation.
            _removing.value = null
        }
        settle()
    }

    private fun removeRow(id: String) {
        _passkeys.value = _passkeys.value.filterNot { it.id == id }
    }

    private fun settle() {
        // For example, removing the only row gives EMPTY.
        _state.value = if (_passkeys.value.isEmpty()) SignInMethodsState.EMPTY else SignInMethodsState.POPULATED
    }

    companion object {
        /** Probes whether passkey management is available. */
        suspend fun isOn(api: PasskeysApi): Boolean =
            try {
                api.list()
                true
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Exception) {
                false
            }
    }
}
