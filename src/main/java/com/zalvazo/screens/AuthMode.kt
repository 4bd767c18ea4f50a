package com.zalvazo.screens

/** Which of the two sign-in forms is on screen. */
enum class AuthMode {
    SIGN_IN,
    REGISTER;

    /**
     * Every label below has one value for SIGN_IN and the other for REGISTER. Toggling twice
     * returns the starting mode.
     */
    val toggled: AuthMode get() = if (this == SIGN_IN) REGISTER else SIGN_IN

    val title: String get() = if (this == SIGN_IN) "Welcome back." else "Make an account."

    val lede: String get() =
        if (this == SIGN_IN) "Sign in to your household."
        else "Then create a household or join one with a code."

    val submit: String get() = if (this == SIGN_IN) "Sign in" else "Create account"

    /** The label for switching to the other form. */
    val toggleLabel: String get() =
        if (this == SIGN_IN) "Create an account" else "Already have an account? Sign in"
}
