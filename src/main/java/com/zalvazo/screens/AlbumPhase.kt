package com.zalvazo.screens

/**
 * The state an album surface is in, and why it has rows or not.
 */
sealed interface AlbumPhase {
    /**
     * As data objects, these compare equal across instances and print their own name.
     */
    data object Loading : AlbumPhase
    /** There is no household to show an album for. */
    data object NoHome : AlbumPhase
    data object Empty : AlbumPhase
    data object Populated : AlbumPhase
    /** Carries the failure message to show. */
    data class Error(val message: String) : AlbumPhase
    /** Reading the album was refused. */
    data object Refused : AlbumPhase
}
