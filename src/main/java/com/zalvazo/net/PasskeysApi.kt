/*
 * Wraps the account's passkey endpoints over the shared ApiClient, with authentication on for
 * every call. list, options and add call fetchBody, then decode the returned body with the
 * client's Json instance. Any SerializationException becomes an ApiError that carries the response
 * status and a generic retry message. remove goes through requestNoContent and decodes nothing.
 * The companion helpers sort thrown errors, partly by matching ApiError.detail against the Detail
 * strings.
 */
package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString

/**
 * Passkey management calls. All session-required.
 */
class PasskeysApi internal constructor(
    private val client: ApiClient
) {
    /**
     * alreadyRemoved and passkeyIsGone compare these texts by exact string equality, so any change
     * in wording or casing stops them from matching.
     */
    object Detail {
        const val ALREADY_REGISTERED: String = "this passkey is already registered"

        const val TRY_AGAIN: String = "try again"

        const val LIMIT: String = "you already have 10 passkeys"

        const val SIGN_IN_AGAIN: String = "sign in again to add a passkey"

        const val NO_SUCH_PASSKEY: String = "no such passkey"

        const val GONE: String = "this passkey isn't on your account any more"
        const val NOT_ACCEPTED = "passkey not accepted"
    }

    /**
     * GET /me/passkeys: the user's passkeys.
     */
    suspend fun list(): List<PasskeyRow> {
        val (body, status) = client.fetchBody(
            path = "/me/passkeys",
            method = Method.GET,
            body = null,
            authenticated = true,
            null,
            emptyMap()
        )

        return try {
            client.json.decodeFromString<List<PasskeyRow>>(body)
        } catch (_: SerializationException) {
            throw ApiError(status = status, detail = "Something went wrong. Try again.")
        }
    }

    /**
     * POST /me/passkeys/options: a WebAuthn creation challenge for this account.
     */
    suspend fun options(): RegistrationOptions {
        val (body, status) = client.fetchBody(
            path = "/me/passkeys/options",
            method = Method.POST,
            body = null,
            authenticated = true,
            null,
            emptyMap()
        )

        return try {
            client.json.decodeFromString<RegistrationOptions>(body)
        } catch (_: SerializationException) {
            throw ApiError(status = status, detail = "Something went wrong. Try again.")
        }
    }

    /**
     * POST /me/passkeys: registers an attestation.
     */
    suspend fun add(
        challengeId: String,
        credential: String,
        name: String
    ): PasskeyRow {
        // The name argument is sent under the field label in the encoded AddPasskeyRequest.
        val payload =
            client.json.encodeToString(
                AddPasskeyRequest(challengeId = challengeId, credential = credential, label = name)
            )

        // Only add passes an explicit timeout, RequestTimeout.STANDARD; list and options leave
        // that parameter at fetchBody's default.
        val (body, status) = client.fetchBody(
            path = "/me/passkeys",
            method = Method.POST,
            body = payload,
            authenticated = true,
            null,
            emptyMap(),
            timeout = RequestTimeout.STANDARD
        )

        return try {
            client.json.decodeFromString<PasskeyRow>(body)
        } catch (_: SerializationException) {
            throw ApiError(status = status, detail = "Something went wrong. Try again.")
        }
    }

    /**
     * DELETE /me/passkeys/:id.
     */
    suspend fun remove(id: String) {
        client.requestNoContent(
            path = "/me/passkeys/$id",
            method = Method.DELETE,
            authenticated = true
        )
    }

    companion object {
        /**
         * True when the error means the backend has no passkey routes.
         */
        fun routeIsMissing(error: Throwable): Boolean = ChatApi.routeIsMissing(error)

        /**
         * Both conditions must hold: a 404 with detail NO_SUCH_PASSKEY gives true, while a 410
         * with that detail, or a 404 with another detail, gives false.
         */
        fun alreadyRemoved(error: Throwable): Boolean =
            error is ApiError && error.status == 404 && error.detail == Detail.NO_SUCH_PASSKEY

        /**
         * Unlike alreadyRemoved, this checks only the detail, so GONE matches under any status
         * code.
         */
        fun passkeyIsGone(error: Throwable): Boolean = error is ApiError && error.detail == Detail.GONE
    }
}
