package com.zalvazo.screens

/**
 * Where a pending attachment's bytes are up to.
 */
sealed interface PendingState {
    /** The upload is in flight. */
    data object Uploading : PendingState

    /** Stored under [assetId]. */
    data class Stored(val assetId: String) : PendingState

    /** [detail] is shown as the attachment's status. */
    data class Failed(val detail: String) : PendingState
}
