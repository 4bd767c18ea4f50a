package com.zalvazo.screens

/**
 * Where the album surface is: the grid, one item shown full screen, or
 * the settings.
 */
internal sealed interface AlbumRoute {
    data object Grid : AlbumRoute
    /** Carries the id of the item to open first. */
    data class Viewer(val startId: String) : AlbumRoute
    data object Settings : AlbumRoute
}
