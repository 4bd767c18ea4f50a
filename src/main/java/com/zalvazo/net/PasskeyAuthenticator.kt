package com.zalvazo.net

import android.content.pm.PackageManager
import org.json.JSONException

/**
 * The device's WebAuthn ceremony: takes the JSON `options` from the server and
 * returns the resulting assertion/attestation JSON.
 */
interface PasskeyAuthenticator {
    /** Perform a sign-in ceremony; returns the assertion JSON to POST back. */
    @Throws(
        PackageManager.NameNotFoundException::class,
        PasskeyFailure.Cancelled::class,
        PasskeyFailure.NoneOnThisPhone::class,
        PasskeyFailure.Unavailable::class,
        JSONException::class,
    )
    suspend fun signIn(optionsJson: String, quietly: Boolean = false): String

    /** Perform a registration ceremony; returns the attestation JSON to POST back. */
    suspend fun register(optionsJson: String): String
}
