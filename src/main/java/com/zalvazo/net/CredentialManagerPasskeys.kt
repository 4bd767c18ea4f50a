/*
 * Wraps the Android Credential Manager to create and use passkeys, taking WebAuthn options JSON
 * and returning the platform's response JSON. Both calls suspend on one lazily created manager
 * bound to the given context. Each call turns the library's exceptions into PasskeyFailure cases,
 * so callers handle a single error type.
 */
package com.zalvazo.net

import android.content.Context
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException

/** Authenticator over the platform Credential Manager passkey API; maps its errors to [PasskeyFailure]. */
class CredentialManagerPasskeys(private val context: Context) : PasskeyAuthenticator {
    /**
     * Built on first use, so constructing this class does not create the manager.
     */
    private val manager: CredentialManager by lazy { CredentialManager.create(context) }

    override suspend fun register(optionsJson: String): String {
        return try {
            val response = manager.createCredential(
                context,
                CreatePublicKeyCredentialRequest(requestJson = optionsJson),
            ) as? CreatePublicKeyCredentialResponse
            // A null from the safe cast above ends here as Unavailable.
            response?.registrationResponseJson ?: throw PasskeyFailure.Unavailable
        } catch (_: CreateCredentialCancellationException) {
            // The user dismissed the prompt. This catch must stay above the general
            // CreateCredentialException catch, which would otherwise handle it first.
            throw PasskeyFailure.Cancelled
        } catch (e: CreatePublicKeyCredentialDomException) {
            // InvalidStateError: this phone already holds a passkey for the account.
            throw if (e.domError is InvalidStateError) PasskeyFailure.AlreadyOnThisPhone
            else PasskeyFailure.Unavailable
        } catch (_: CreateCredentialException) {
            throw PasskeyFailure.Unavailable
        }
    }

    override suspend fun signIn(optionsJson: String, quietly: Boolean): String {
        // When quietly is true, the platform is asked to use only credentials available right
        // away, and to fail instead of offering other sign-in options.
        val request = GetCredentialRequest(
            listOf(GetPublicKeyCredentialOption(requestJson = optionsJson)),
            preferImmediatelyAvailableCredentials = quietly,
        )
        // The cancellation and no-credential subclasses must be caught before the general
        // GetCredentialException, or both would become Unavailable.
        val response = try {
            manager.getCredential(context, request)
        } catch (_: GetCredentialCancellationException) {
            throw PasskeyFailure.Cancelled
        } catch (_: NoCredentialException) {
            throw PasskeyFailure.NoneOnThisPhone
        } catch (_: GetCredentialException) {
            throw PasskeyFailure.Unavailable
        }
        val credential = response.credential as? PublicKeyCredential
            ?: throw PasskeyFailure.Unavailable
        // The assertion JSON is passed through PasskeyResponse.requireUserHandle, and anything
        // that call throws is not mapped here.
        return PasskeyResponse.requireUserHandle(credential.authenticationResponseJson)
    }
}
