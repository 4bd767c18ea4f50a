package com.zalvazo.net

import com.zalvazo.copy.AssistantCopy
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Maps a passkey failure to single-source copy. The card on the sign-in
 * screen and the one on Settings share this method, so they cannot disagree;
 * the [PasskeyContext] says which of them is asking.
 *
 * Returns null only when there is nothing to say (the sheet was simply
 * dismissed).
 */
object PasskeyCopy {
    /**
     * Compared by exact equality, so any other wording falls through to the connection message.
     */
    private const val OKHTTP_CANCELED = "Canceled"

    /**
     * Order matters: the PasskeyFailure singletons are matched by identity first, and the
     * missing-route check must come before the general ApiError branch or its detail would be
     * shown.
     */
    fun message(error: Throwable, during: PasskeyContext): String? = when {
        // Returning null keeps a dismissed sheet silent on both screens.
        error === PasskeyFailure.Cancelled -> null
        error === PasskeyFailure.NoneOnThisPhone ->
            "There's no passkey for Zalvazo on this phone. Sign in with your password."
        error === PasskeyFailure.AlreadyOnThisPhone ->
            "This phone already has a passkey for your account."
        error === PasskeyFailure.Unavailable -> "Passkeys aren't available on this phone."
        // A server without the passkey routes has nothing worth reporting.
        error is ApiError && PasskeysApi.routeIsMissing(error) -> null
        // Details are matched exactly, and any other detail is shown as the server wrote it. Only
        // "passkey not accepted" depends on the screen.
        error is ApiError -> when (error.detail) {
            "this passkey isn't on your account any more" ->
                "This passkey isn't on your account any more. Sign in with your password."
            "sign in again to add a passkey" ->
                "Sign out and sign in again, then add your passkey."
            "you already have 10 passkeys" -> "You already have 10 passkeys. Remove one first."
            "try again" -> "That took too long. Try again."
            "this passkey is already registered" ->
                "This phone already has a passkey for your account."
            "passkey not accepted" ->
                if (during == PasskeyContext.SignIn)
                    "That passkey didn't work. Sign in with your password, then remove it in Settings → Sign-in and add it again."
                else "That passkey couldn't be added. Try again."
            else -> error.detail
        }
        // A cancelled coroutine is not an error to show.
        error is CancellationException -> null
        // okhttp reports a cancelled call as an IOException with this message.
        error is IOException -> when {
            error.message == OKHTTP_CANCELED -> null
            else -> AssistantCopy.render("Cannot reach {assistant}. Check your connection.")
        }
        else -> "Something went wrong. Try again."
    }
}
