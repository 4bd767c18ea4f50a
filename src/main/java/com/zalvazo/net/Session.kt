package com.zalvazo.net

import android.content.Context
import android.os.Build
import com.zalvazo.photos.AlbumBytes
import com.zalvazo.photos.Faces
import com.zalvazo.photos.TileDecoder
import com.zalvazo.telemetry.CrashStore
import com.zalvazo.telemetry.Events
import com.zalvazo.telemetry.Registered
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject

/**
 * The signed-in session: signing in stores the tokens and signing out
 * forgets them.
 */
class Session(
    internal val store: CredentialStore,
    private val client: ApiClient,
    private val device: DeviceInfo,
    private val events: Events? = null,
    private val crashes: CrashStore? = null,
    private val faces: Faces? = null,
    // Stops location sharing whenever the signed-in account goes away or changes.
    private val stopLocationSharing: suspend () -> Unit = {},
) : TokenProvider {

    override suspend fun accessToken(): String? = store.load()?.access

    /** The device id stored with the credentials. */
    suspend fun deviceId(): String? = store.load()?.deviceId

    /**
     * Refresh once. Concurrent callers are serialized, so callers that find
     * the same token dead share one refresh instead of each sending their own.
     */
    override suspend fun refresh(): Boolean {
        // Both values are read under one lock so they match. The refresh token is captured before
        // queueing on the refresh lock, which lets a caller that waited see that someone else
        // already replaced it.
        val (generation, asked) = state.withLock { Pair(generation, store.load()?.refresh) }
        return refreshing.withLock { refreshHoldingLock(asked, generation) }
    }

    private suspend fun refreshHoldingLock(asked: String?, expectedGeneration: Long): Boolean {
        val credentials = state.withLock {
            // A sign-in, sign-out or clear happened while this caller waited for the refresh lock.
            // It gives up without touching the store, which now belongs to the newer flow.
            if (generation != expectedGeneration) return false
            store.load()
        }
        if (credentials == null) {
            // Nothing is stored to refresh with. Clearing still bumps the generation and stops
            // location sharing, but only if no other flow has taken over.
            clearIfCurrent(expectedGeneration)
            return false
        }

        // Someone refreshed while we waited. Reporting failure here would
        // sign the account out over a success, so report that the stored
        // tokens changed and let the next pass find out whether they work.
        if (asked != null && asked != credentials.refresh) return true

        val pair = try {
            val body = client.json.encodeToString(
                RefreshRequest.serializer(),
                RefreshRequest(credentials.refresh, credentials.deviceId),
            )
            val (text, status) = client.fetchBody(
                "/auth/refresh",
                Method.POST,
                body,
                false,
                null,
                emptyMap(),
                RequestTimeout.STANDARD,
            )
            try {
                client.json.decodeFromString(TokenPair.serializer(), text)
            } catch (e: SerializationException) {
                // The status is kept on the error, so an unreadable 401 or 403 body still counts
                // as a refusal in the catch below.
                throw ApiError(status, "Something went wrong. Try again.")
            }
        } catch (e: CancellationException) {
            // Cancellation is no answer from the server: pass it on without
            // touching the stored tokens.
            throw e
        } catch (e: Exception) {
            if (!isRefusal(e)) {
                // A network or server failure says nothing about the token:
                // only a refusal clears the session.
                return false
            }
            // Clears only if no sign-in or sign-out has replaced the generation this refresh
            // started from.
            clearIfCurrent(expectedGeneration)
            return false
        }

        return try {
            persist(pair, expectedGeneration)
            state.withLock { generation == expectedGeneration }
        } catch (e: CancellationException) {
            // [persist] also throws CancellationException when the generation moved on. Only that
            // case is turned into a plain failure; any other cancellation is passed on.
            val superseded = state.withLock { generation != expectedGeneration }
            if (!superseded) throw e
            // Another flow superseded this one; persistence refused to store the loser.
            false
        } catch (e: Exception) {
            // A storage failure is not proof the refresh token is dead. Keep
            // the stored session and let the caller retry.
            false
        }
    }

    // -- Authentication ---------------------------------------------

    /** An unreadable answer from the server is reported as [ApiError]. */
    @Throws(ApiError::class)
    suspend fun signIn(email: String, password: String) {
        // Bumping the generation first makes any refresh already in flight fail to store its
        // tokens over this sign-in. A sign-out during the request in turn makes [persist] refuse
        // this one.
        val generation = beginAuthentication()
        val body = client.json.encodeToString(
            SignInRequest.serializer(),
            SignInRequest(email, password, device),
        )
        val (text, status) = client.fetchBody(
            "/auth/login",
            Method.POST,
            body,
            false,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        val pair: TokenPair = try {
            client.json.decodeFromString(TokenPair.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
        // [persist] returns the generation it created. If a sign-out or another sign-in follows,
        // [stopForAuthentication] throws CancellationException, and the login is not recorded.
        stopForAuthentication(persist(pair, generation, true))
        events?.record(Registered.LOGIN_COMPLETED)
    }

    @Throws(ApiError::class)
    suspend fun passkeyOptions(): AssertionOptions {
        val (text, status) = client.fetchBody(
            "/auth/passkey/options",
            Method.POST,
            null,
            false,
            null,
            emptyMap(),
        )
        return try {
            client.json.decodeFromString(AssertionOptions.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    @Throws(ApiError::class)
    suspend fun signInWithPasskey(credential: String, challengeId: String) {
        val generation = beginAuthentication()
        val body = client.json.encodeToString(
            PasskeySignInRequest.serializer(),
            PasskeySignInRequest(challengeId, credential, device),
        )
        val (text, status) = client.fetchBody(
            "/auth/passkey",
            Method.POST,
            body,
            false,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        val pair: TokenPair = try {
            client.json.decodeFromString(TokenPair.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
        stopForAuthentication(persist(pair, generation, true))
        events?.record(Registered.LOGIN_COMPLETED)
    }

    /** Ask the server for a password reset for [email]. */
    @Throws(ApiError::class)
    suspend fun requestPasswordReset(email: String) {
        val body = client.json.encodeToString(
            ForgotPasswordRequest.serializer(),
            ForgotPasswordRequest(email),
        )
        val (text, status) = client.fetchBody(
            "/auth/forgot-password",
            Method.POST,
            body,
            false,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        // Decoded only so that an unreadable answer is reported as [ApiError]. The value itself is
        // not used.
        @Suppress("UNUSED_VARIABLE") val requested: ResetRequested = try {
            client.json.decodeFromString(ResetRequested.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Creates the account and signs in with it. */
    @Throws(ApiError::class)
    suspend fun register(
        name: String,
        email: String,
        password: String,
        key: String?,
        distributionPassword: String?,
        acceptedVersions: List<String>,
    ) {
        val generation = beginAuthentication()
        // Recorded before the request, so failed registrations are counted too.
        events?.record(Registered.REGISTRATION_STARTED)
        val body = client.json.encodeToString(
            RegisterRequest.serializer(),
            RegisterRequest(email, password, name, device, key, distributionPassword, acceptedVersions),
        )
        val (text, status) = client.fetchBody(
            "/auth/register",
            Method.POST,
            body,
            false,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        val pair: TokenPair = try {
            client.json.decodeFromString(TokenPair.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
        stopForAuthentication(persist(pair, generation, true))
        events?.record(Registered.REGISTRATION_COMPLETED)
    }

    /** The current terms, readable without being signed in. */
    suspend fun terms(): PresentedTerms {
        val (text, status) = client.fetchBody(
            "/terms",
            Method.GET,
            null,
            false,
            null,
            emptyMap(),
        )
        return try {
            client.json.decodeFromString(PresentedTerms.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    suspend fun hasCredentials(): Boolean = store.load() != null

    suspend fun storedCredentials(): Credentials? = store.load()

    // -- Sign-out ---------------------------------------------------

    /** Forgets the session locally first, then tells the server on a best-effort basis. */
    @Suppress("TooGenericExceptionCaught")
    suspend fun signOut() {
        // NonCancellable keeps the bump and the clear together, so a caller cancelled here cannot
        // leave stale credentials with a current generation.
        val credentials = withContext(NonCancellable) {
            state.withLock {
                // Raising the generation first makes any refresh or sign-in still in flight refuse
                // to store its tokens afterwards.
                generation += 1
                val credentials = store.load()

                // Forget locally before asking the server, so the next launch
                // cannot restore this account.
                store.clear()
                credentials
            }
        }

        stopLocationSharing()

        // The next account on this phone must not inherit the last one's
        // crash reports or faces.
        crashes?.clear()
        faces?.empty()
        if (faces != null) {
            // These are cleared only when faces are wired in, as in [live].
            AlbumBytes.current?.empty()
            TileDecoder.clear()
        }
        // With no one signed in there is nothing to tell the server; the local cleanup above has
        // still run.
        if (credentials == null) return

        // Best-effort: a failure here is still a successful sign-out, since
        // the credentials are gone either way.
        try {
            client.fetchBody(
                "/me/devices/${credentials.deviceId}/push-token",
                Method.DELETE,
                client.json.encodeToString(JsonObject.serializer(), JsonObject(emptyMap())),
                false,
                credentials.access,
                emptyMap(),
            )
        } catch (e: CancellationException) {
            // Rethrown so the broad catch below does not swallow cancellation.
            throw e
        } catch (e: Exception) {
            // Ignored: the push token is only cleaned up on a best-effort basis.
        }
        try {
            client.fetchBody(
                "/auth/sign-out",
                Method.POST,
                client.json.encodeToString(SignOutRequest.serializer(), SignOutRequest(credentials.deviceId)),
                false,
                credentials.access,
                emptyMap(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Ignored: the credentials are gone whether or not the server heard the sign-out.
        }
    }

    // -- Forgetting -------------------------------------------------

    /** Deletes the member's profile on the server. */
    suspend fun forgetMe() {
        // With no stored token this throws a 401 [ApiError], which [isRefusal] treats as a
        // refusal.
        client.fetchBody("/me/profile", Method.DELETE, null, false, bearerOrRefuse())
    }

    /** Deletes the member's account on the server. */
    suspend fun deleteAccount() {
        client.fetchBody("/me/account", Method.DELETE, null, false, bearerOrRefuse())
    }

    /** Closes the member's login on the server. */
    suspend fun closeLogin() {
        client.fetchBody("/me/login", Method.DELETE, null, false, bearerOrRefuse())
    }

    /** The stored access token, or a 401 [ApiError] when nobody is signed in. */
    private suspend fun bearerOrRefuse(): String =
        store.load()?.access
            ?: throw ApiError(401, "Something went wrong. Try again.")

    // -- Internals --------------------------------------------------

    private suspend fun stopForAuthentication(authenticationGeneration: Long) {
        state.withLock {
            // Checked before and after because [stopLocationSharing] suspends, and a sign-out may
            // land while it runs.
            if (generation != authenticationGeneration) throw CancellationException("Session changed")
        }
        stopLocationSharing()
        state.withLock {
            if (generation != authenticationGeneration) throw CancellationException("Session changed")
        }
    }

    // The returned number is the generation this flow owns; [persist] stores tokens only while it
    // is still current.
    private suspend fun beginAuthentication(): Long = state.withLock {
        generation += 1
        generation
    }

    private suspend fun clearIfCurrent(refreshGeneration: Long) {
        // NonCancellable makes the check, the clear and the bump finish together even if the
        // caller is cancelled.
        val cleared = withContext(NonCancellable) {
            state.withLock {
                if (generation != refreshGeneration) return@withLock false
                store.clear()
                // Bumping after the clear makes any in-flight [persist] from an older generation
                // refuse to write.
                generation += 1
                true
            }
        }
        // Run outside the lock because it suspends, and only by the caller that actually cleared.
        if (cleared) stopLocationSharing()
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun persist(pair: TokenPair, refreshGeneration: Long, replacingAccount: Boolean = false): Long {
        // This is set only once the save has gone through. A failure after that point leaves new
        // credentials stored, so location sharing for the previous account is stopped.
        var committed = false
        return try {
            withContext(NonCancellable) {
                state.withLock {
                    if (generation != refreshGeneration) {
                        // Thrown as CancellationException so that [refresh] reads it as
                        // superseded, while sign-in callers see it as cancellation.
                        throw CancellationException("Superseded by sign-out")
                    }
                    store.save(Credentials(pair.accessToken, pair.refreshToken, pair.deviceId))
                    committed = true
                    // A new account moves the generation on: a sign-in at generation 7 saves and
                    // becomes 8, and a refresh that captured 7 can then no longer write. A refresh
                    // keeps its generation, so it can tell that it is still current.
                    if (replacingAccount) generation += 1
                    generation
                }
            }
        } catch (e: Exception) {
            // If the credentials were already stored, stop location sharing
            // before passing the failure on.
            if (committed) stopLocationSharing()
            throw e
        }
    }

    companion object {
        // Single-flight spans the credential read as well as the network
        // call, so waiting callers perform one refresh between them.
        private val refreshing = Mutex()
        /**
         * These live in the companion, so every Session in the process shares one generation and
         * one pair of locks, even across instances.
         */
        internal val state = Mutex()
        /**
         * This is read and written only while holding [state].
         */
        internal var generation = 0L

        /** HTTP status for a login that is not there to close. */
        const val NOTHING_TO_CLOSE = 404

        /** Whether the server refused the credentials (401 or 403). */
        fun isRefusal(error: Throwable): Boolean =
            error is ApiError && (error.status == 401 || error.status == 403)

        /** The Session wired to this device. */
        fun live(context: Context, events: Events? = null): Session = Session(
            store = TokenStore(context),
            client = ApiClient("https://api.service.example"),
            device = DeviceInfo("android", Build.MODEL),
            events = events,
            crashes = CrashStore(context),
            faces = Faces.shared,
            stopLocationSharing = { sessionLiveReconcile(context) },
        )
    }
}
