package com.zalvazo.screens

/** The Location sharing screen's local state. */
sealed interface LocationSharingState {
    /**
     * Fixed per case, so Locked and Error values share one name whatever their message.
     */
    val name: String

    /**
     * Only Locked and Error carry data; the other cases are singletons.
     */
    data object Loading : LocationSharingState { override val name = "loading" }

    /** Sharing is off. */
    data object Off : LocationSharingState { override val name = "off" }

    /** Location permission is needed. */
    data object PermissionNeeded : LocationSharingState { override val name = "permissionNeeded" }

    /** Sharing is on. */
    data object On : LocationSharingState { override val name = "on" }

    /** Sharing can't be changed; [message] says why. */
    data class Locked(val message: String, val permissionMissing: Boolean = false) :
        LocationSharingState { override val name = "locked" }

    data class Error(val message: String) : LocationSharingState { override val name = "error" }
}
