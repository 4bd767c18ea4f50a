package com.zalvazo.screens

/**
 * How account creation is unlocked: an invitation code, or the distribution password for admins
 * and developers.
 */
enum class WayIn {
    /**
     * Every property tests only for KEY, so a further entry would take the distribution-password
     * wording and toggle to KEY.
     */
    KEY,
    DISTRIBUTION_PASSWORD,
    ;

    /** The other way, for the switch between the two. */
    val toggled: WayIn get() = if (this == KEY) DISTRIBUTION_PASSWORD else KEY

    /** The field label: what you hold, named in plain words. */
    val label: String
        get() = if (this == KEY) "Invitation code" else "Distribution password"

    /** What the field is for, underneath it — and what it is *not*. */
    val hint: String
        get() = if (this == KEY) {
            "From whoever invited you. A household owner can make one."
        } else {
            "For admin and developer builds. Not an invitation."
        }

    /** What the empty-field error asks for. */
    val error: String
        get() = if (this == KEY) {
            "An invitation code is needed to make an account."
        } else {
            "Enter the distribution password, or switch back to an invitation code."
        }

    /** The link that swaps the field. */
    val toggleLabel: String
        get() = if (this == KEY) "Use a distribution password instead" else "Use an invitation code instead"
}
