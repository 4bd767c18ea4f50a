package com.zalvazo.screens

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ApiError
import com.zalvazo.net.PasskeyAuthenticator
import com.zalvazo.net.PasskeyContext
import com.zalvazo.net.PasskeyCopy
import com.zalvazo.net.PasskeysApi
import com.zalvazo.net.PresentedTerms
import com.zalvazo.net.Session
import com.zalvazo.net.TermsDocument

import java.io.IOException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The view-model for the sign-in and registration screen. */
class SignInViewModel(
    val session: Session,
    /** Whether the distribution password is offered as a way in. */
    val offersDistributionPassword: Boolean = false,
    /** Null where the platform has no passkey API. */
    private val authenticator: PasskeyAuthenticator? = null,
    /** Remembers whether a passkey has been offered. */
    private val offerMemory: PasskeyOfferMemory? = null,
) {
    private val _state = MutableStateFlow<SignInState>(SignInState.Idle)
    val state = _state.asStateFlow()

    private val _mode = MutableStateFlow(AuthMode.SIGN_IN)
    val mode = _mode.asStateFlow()

    private val _name = MutableStateFlow("")
    val name = _name.asStateFlow()

    private val _email = MutableStateFlow("")
    val email = _email.asStateFlow()

    private val _password = MutableStateFlow("")
    val password = _password.asStateFlow()

    private val _wayIn = MutableStateFlow(WayIn.KEY)
    val wayIn = _wayIn.asStateFlow()

    private val _credential = MutableStateFlow("")
    val credential = _credential.asStateFlow()

    /** The published terms, or null until fetched. */
    private val _terms = MutableStateFlow<PresentedTerms?>(null)
    val terms = _terms.asStateFlow()

    /** The document being read full screen, or null. */
    private val _reading = MutableStateFlow<TermsDocument?>(null)
    val reading = _reading.asStateFlow()

    private val _forgetting = MutableStateFlow(false)
    val forgetting = _forgetting.asStateFlow()

    private val _waitlisting = MutableStateFlow(false)
    val waitlisting = _waitlisting.asStateFlow()

    private val _failures = MutableStateFlow<List<AuthProblem>>(emptyList())
    val failures = _failures.asStateFlow()

    /** Whether a session is signed in. */
    private val _signedIn = MutableStateFlow(false)
    val signedIn = _signedIn.asStateFlow()

    /** Whether this session was opened with a password. */
    private val _signedInWithPassword = MutableStateFlow(false)
    val signedInWithPassword = _signedInWithPassword.asStateFlow()

    /** Whether passkey sign-in is available. */
    private val _offersPasskey = MutableStateFlow(false)
    val offersPasskey = _offersPasskey.asStateFlow()

    /** Whether the saved-session check has finished. */
    private val _restored = MutableStateFlow(false)
    val restored = _restored.asStateFlow()

    /** Form field updates. */
    fun onNameChange(value: String) { _name.value = value }
    fun onEmailChange(value: String) { _email.value = value }
    fun onPasswordChange(value: String) { _password.value = value }
    fun onCredentialChange(value: String) { _credential.value = value }

    fun onRead(document: TermsDocument?) { _reading.value = document }
    fun onForgetting(open: Boolean) { _forgetting.value = open }
    fun onWaitlisting(open: Boolean) { _waitlisting.value = open }

    /** Switches between signing in and registering, dropping now-stale feedback. */
    suspend fun toggleMode() {
        _mode.value = _mode.value.toggled
        _failures.value = emptyList()
        _state.value = SignInState.Idle
        // Terms are fetched only the first time registration is entered; after a failed fetch they
        // are retried on the next switch.
        if (_mode.value == AuthMode.REGISTER && _terms.value == null) loadTerms()
    }

    /** Switches between the link key and the distribution password. */
    fun toggleWayIn() {
        _wayIn.value = _wayIn.value.toggled
        _credential.value = ""
        // Only way-in problems are dropped, since the credential was cleared; other field problems
        // stay marked.
        _failures.value = _failures.value.filterNot { it.field == AuthField.WAY_IN }
        if (_state.value is SignInState.Error) _state.value = SignInState.Idle
    }

    /** Fetches the currently published terms. */
    suspend fun loadTerms() {
        _state.value = SignInState.LoadingTerms
        try {
            _terms.value = session.terms()
            _state.value = SignInState.Idle
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            _terms.value = null
            _state.value = SignInState.TermsUnavailable
        }
    }

    /** Checks for a saved session, then marks the check as finished. */
    suspend fun restore() {
        try {
            _signedIn.value = session.hasCredentials()
        } finally {
            _restored.value = true
        }
    }

    /** Asks the session to forget this user. */
    suspend fun forgetMe() {
        session.forgetMe()
    }

    /**
     * Deletes the account, treating one that is already gone as deleted, and then
     * signs out.
     */
    suspend fun closeLogin() {
        try {
            session.deleteAccount()
        } catch (error: ApiError) {
            // A 404 means the account is already gone and counts as deleted. Any other error
            // propagates and the session is not signed out.
            if (error.status != 404) throw error
        }
        signOut()
    }

    /** Signs the session out and resets the form to its initial state. */
    suspend fun signOut() {
        session.signOut()
        _name.value = ""
        _email.value = ""
        _password.value = ""
        _credential.value = ""
        _wayIn.value = WayIn.KEY
        _reading.value = null
        _forgetting.value = false
        _waitlisting.value = false
        _mode.value = AuthMode.SIGN_IN
        _failures.value = emptyList()
        _state.value = SignInState.Idle
        _signedIn.value = false
        _signedInWithPassword.value = false
        // Clearing these lets the quiet passkey offer be made again and the passkey route be
        // retried after sign-out.
        quietlyOffered = false
        passkeysSwitchedOff = false
        _offersPasskey.value = false
    }

    /** Validates locally, then signs in or registers. */
    suspend fun submit() {
        val trimmedName = _name.value.trim()
        val trimmedEmail = _email.value.trim()
        // The password is validated and sent as typed, so leading and trailing spaces count toward
        // its length.
        val trimmedCredential = _credential.value.trim()

        // Registration cannot proceed on a disclosure that was never obtained.
        if (_mode.value == AuthMode.REGISTER && _terms.value == null) {
            _state.value = SignInState.TermsUnavailable
            return
        }

        val problems = Companion.failures(
            _mode.value,
            trimmedName,
            trimmedEmail,
            _password.value,
            _wayIn.value,
            trimmedCredential,
        )
        if (problems.isNotEmpty()) {
            _failures.value = problems
            _state.value = SignInState.Error(problems.map { it.message })
            return
        }
        _failures.value = emptyList()
        _state.value = SignInState.Submitting
        try {
            when (_mode.value) {
                AuthMode.SIGN_IN -> session.signIn(trimmedEmail, _password.value)
                AuthMode.REGISTER -> session.register(
                    trimmedName,
                    trimmedEmail,
                    _password.value,
                    trimmedCredential.takeIf { _wayIn.value == WayIn.KEY },
                    trimmedCredential.takeIf { _wayIn.value == WayIn.DISTRIBUTION_PASSWORD },
                    _terms.value?.versionIds ?: emptyList(),
                )
            }
            _state.value = SignInState.Idle
            // Only a password sign-in sets this. Registering and passkey sign-in leave it false.
            _signedInWithPassword.value = _mode.value == AuthMode.SIGN_IN
            _signedIn.value = true
        } catch (error: ApiError) {
            // The terms can be republished while this form is open; refetch them
            // and ask for another submission.
            if (isStaleTerms(error)) {
                loadTerms()
                // loadTerms leaves Idle on success or TermsUnavailable on failure. Only the Idle
                // case gets the republished message, so a failed refetch still reads as
                // unavailable terms.
                _state.value = if (_state.value is SignInState.Idle) {
                    SignInState.Error(
                        listOf(
                            "These were republished while this form was open. " +
                                "They have been fetched again; read the change and submit once more.",
                        ),
                    )
                } else {
                    _state.value
                }
            } else {
                _state.value = SignInState.Error(listOf(error.detail))
            }
        } catch (unreachable: IOException) {
            _state.value = SignInState.Error(
                listOf(AssistantCopy.render("Cannot reach {assistant}. Check your connection.")),
            )
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            throw cancellation
        } catch (unexpected: Exception) {
            _state.value = SignInState.Error(listOf("Something went wrong. Try again."))
        }
    }

    /**
     * Fetches assertion options, runs the platform passkey ceremony with them and
     * signs in with the resulting assertion. When [quietly], failures before the
     * server step are not shown.
     */
    suspend fun signInWithPasskey(quietly: Boolean = false) {
        val authenticator = this.authenticator ?: return
        // A passkey attempt is refused while any submission is running, and after the server has
        // been found to lack the passkey route, until sign-out clears that.
        if (_state.value is SignInState.Submitting || passkeysSwitchedOff) return
        if (!quietly) {
            _failures.value = emptyList()
            _state.value = SignInState.Submitting
        }

        val options = try {
            session.passkeyOptions()
        } catch (failure: Exception) {
            // A quiet offer that failed here may be made again.
            if (quietly) quietlyOffered = false
            return settlePasskey(failure, speak = !quietly)
        }
        _offersPasskey.value = true
        // The options fetch can be slow. If the user submitted or a session opened meanwhile, a
        // quiet offer gives way instead of starting a ceremony of its own.
        if (quietly && tookOver()) return

        // One ceremony at a time; a later one finds the session an earlier one opened.
        ceremony.withLock {
            if (_signedIn.value || (quietly && tookOver())) {
                // Already signed in, or taken over by another attempt.
                if (!quietly && _state.value is SignInState.Submitting) {
                    _state.value = SignInState.Idle
                }
                return
            }

            val assertion = try {
                // The quiet flag goes to the authenticator too, so an unprompted ceremony can be
                // run differently from one the user asked for.
                authenticator.signIn(options.options.toString(), quietly)
            } catch (cancelled: Exception) {
                return settlePasskey(cancelled, speak = !quietly)
            }

            // Once the ceremony yields an assertion, the attempt shows as submitting even when it
            // began quietly.
            _failures.value = emptyList()
            _state.value = SignInState.Submitting
            try {
                session.signInWithPasskey(assertion, options.challengeId)
                _state.value = SignInState.Idle
                _signedInWithPassword.value = false
                _signedIn.value = true
            } catch (failure: Exception) {
                // Server-step failures are always shown, even for a quiet attempt, because the
                // user has already gone through the ceremony.
                settlePasskey(failure, speak = true)
            }
        }
    }

    /**
     * True when a form submission is running or a session is open, either of which a quiet passkey
     * attempt must not override.
     */
    private fun tookOver(): Boolean =
        _state.value is SignInState.Submitting || _signedIn.value

    /**
     * Settles a passkey attempt that did not succeed.
     *
     * A missing route switches passkeys off for this screen, and a passkey that is
     * gone clears the remembered offer. Cancellation is rethrown; otherwise the
     * failure is shown only when [speak] is set.
     */
    private fun settlePasskey(failure: Exception, speak: Boolean) {
        // Switch-off and the remembered offer are updated before the cancellation check, so they
        // apply even to a cancelled attempt.
        if (PasskeysApi.routeIsMissing(failure)) {
            passkeysSwitchedOff = true
            _offersPasskey.value = false
        }
        if (PasskeysApi.passkeyIsGone(failure)) offerMemory?.offered = false

        // CancellationException is an Exception, so it arrives here and is rethrown. A quiet
        // attempt may have reached Submitting after the ceremony, so the reset happens before the
        // speak check.
        if (failure is kotlinx.coroutines.CancellationException) {
            if (_state.value is SignInState.Submitting) _state.value = SignInState.Idle
            throw failure
        }
        if (!speak) return
        _state.value = PasskeyCopy.message(failure, PasskeyContext.SignIn)
            ?.let { SignInState.Error(listOf(it)) }
            ?: SignInState.Idle
    }

    /** Whether the quiet passkey offer has already been made. */
    private var quietlyOffered = false

    /** Set once the server turns out to have no passkey route. */
    private var passkeysSwitchedOff = false

    private val ceremony = Mutex()

    /**
     * Offers the passkey ceremony without being asked, at most once, once the
     * saved-session check has finished and only while signing in.
     */
    suspend fun offerPasskeyQuietly() {
        // Waits for the saved-session check, so a restored session is not met with a passkey
        // prompt.
        if (!_restored.value || _signedIn.value) return
        // Register has no account for a passkey to be asked after.
        if (quietlyOffered || _mode.value != AuthMode.SIGN_IN) return

        // Set before the attempt so a second call cannot also offer; an options-fetch failure
        // clears it again.
        quietlyOffered = true
        signInWithPasskey(quietly = true)
    }

    companion object {
        /** The shortest password accepted. */
        const val MINIMUM_PASSWORD_LENGTH = 12

        /** The shortest way-in credential accepted at registration. */
        const val MINIMUM_WAY_IN_LENGTH = 8

        /** The longest way-in credential accepted at registration. */
        const val MAXIMUM_WAY_IN_LENGTH = 256

        /** Sign-in validation messages for the given email and password. */
        fun problems(email: String, password: String): List<String> =
            failures(AuthMode.SIGN_IN, "", email, password).map { it.message }

        fun failures(
            mode: AuthMode,
            name: String,
            email: String,
            password: String,
            wayIn: WayIn = WayIn.KEY,
            credential: String = "",
        ): List<AuthProblem> = buildList {
            if (mode == AuthMode.REGISTER && name.trim().isEmpty()) {
                add(
                    AuthProblem(
                        AuthField.NAME,
                        AssistantCopy.render("{assistant} addresses everyone by name, and needs yours."),
                    ),
                )
            }
            // Only the presence of an @ is checked.
            if (!email.contains("@")) {
                add(AuthProblem(AuthField.EMAIL, "Enter an email address with an @ in it."))
            }
            if (password.length < MINIMUM_PASSWORD_LENGTH) {
                // The message repeats MINIMUM_PASSWORD_LENGTH and must be kept in step with it.
                add(AuthProblem(AuthField.PASSWORD, "Use at least 12 characters."))
            }
            if (mode == AuthMode.REGISTER) {
                val length = credential.trim().length
                // Trimmed length must lie in 8..256: 7 characters fail, 8 and 256 pass, 257 fails.
                // Sign-in skips this check.
                if (length < MINIMUM_WAY_IN_LENGTH || length > MAXIMUM_WAY_IN_LENGTH) {
                    add(AuthProblem(AuthField.WAY_IN, wayIn.error))
                }
            }
        }

        /**
         * True when the failure is about which terms version was published rather
         * than an ordinary refusal. Matched on the server's message text.
         */
        fun isStaleTerms(error: ApiError): Boolean =
            error.detail.contains("accepted versions are not the ones published")
    }
}
