package com.zalvazo.screens

/**
 * The navigable destinations for a member's photos.
 */
internal sealed interface PhotoRoute {
    /** The photo landing. */
    data object Root : PhotoRoute

    /** The album shelf. */
    data object Albums : PhotoRoute

    /** A member's Run. */
    data object Run : PhotoRoute
}
