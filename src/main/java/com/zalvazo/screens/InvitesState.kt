package com.zalvazo.screens

/** The places the invitations screen can be. */
public sealed interface InvitesState {

    /** The state's name. */
    public val name: String

    /** The invitations when there are any. */
    public val rows: List<InviteRow> get() = emptyList()

    /** The list is loading. */
    public data object Loading : InvitesState {
        // Each name is a fixed lowercase tag, independent of any data the state carries.
        override val name: String get() = "loading"
    }

    /** At least one invitation. */
    public data class Populated(override val rows: List<InviteRow>) : InvitesState {
        /**
         * Only Populated supplies rows. Every other state falls back to the empty default list.
         */
        override val name: String get() = "populated"
    }

    /** No invitations. */
    public data object Empty : InvitesState {
        override val name: String get() = "empty"
    }

    /** The list could not be loaded. */
    public data class Error(val message: String) : InvitesState {
        override val name: String get() = "error"
    }

    /** The list is not available. */
    public data object Unavailable : InvitesState {
        override val name: String get() = "unavailable"
    }

    /** The caller may not manage invitations. */
    public data object Refused : InvitesState {
        override val name: String get() = "refused"
    }
}
