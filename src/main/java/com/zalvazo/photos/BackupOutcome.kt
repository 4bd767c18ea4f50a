package com.zalvazo.photos

/** How one backup attempt ended. */
sealed interface BackupOutcome {
    /**
     * Unlike AlreadyHeld, a stored upload always carries the server's id.
     */
    data class Stored(val assetId: String) : BackupOutcome

    /** The server already held these bytes. Not a failure. */
    data class AlreadyHeld(val assetId: String?) : BackupOutcome

    /** The server would not take it. */
    data class Declined(val reason: String?) : BackupOutcome

    /** The attempt failed before the server gave an answer. */
    data class Failed(val detail: String) : BackupOutcome
}
