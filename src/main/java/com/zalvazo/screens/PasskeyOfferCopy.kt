package com.zalvazo.screens

/** The words of the passkey offer made after a password sign-in. */
object PasskeyOfferCopy {
    const val title = "Sign in faster next time?"
    const val body = "A passkey signs you in on this phone with your face, fingerprint or screen lock. " +
        "Your password keeps working."
    const val accept = "Add a passkey"
    const val decline = "Not now"
    const val acknowledge = "OK"
}
