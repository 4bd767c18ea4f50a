/*
 * Models the invite-by-email flow as a closed set of states, so a when over them needs no else
 * branch.
 */
package com.zalvazo.screens

sealed interface InviteByEmailState {
    /**
     * Each state returns a fixed lowercase label, whatever value it carries.
     */
    val name: String

    data object Idle : InviteByEmailState {
        override val name: String get() = "idle"
    }

    data object Sending : InviteByEmailState {
        override val name: String get() = "sending"
    }

    data class Sent(val email: String) : InviteByEmailState {
        override val name: String get() = "sent"
    }

    data class Refused(val message: String) : InviteByEmailState {
        override val name: String get() = "refused"
    }

    data class Error(val message: String) : InviteByEmailState {
        override val name: String get() = "error"
    }
}
