package com.zalvazo.net

/**
 * What a passkey ceremony can fail with, so the UI can say something specific
 * instead of one vague sentence.
 */
sealed class PasskeyFailure : Exception() {
    /** The sheet was dismissed. Nothing to report. */
    data object Cancelled : PasskeyFailure()

    /** This phone holds no passkey for us on this server. */
    data object NoneOnThisPhone : PasskeyFailure()

    /** This phone already holds a passkey for this account. */
    data object AlreadyOnThisPhone : PasskeyFailure()

    /** Platform passkeys are unavailable on this device. */
    data object Unavailable : PasskeyFailure()
}
