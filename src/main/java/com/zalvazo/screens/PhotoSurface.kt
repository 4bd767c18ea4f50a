package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * The photos section.  It holds its own route, and Back leaves a child route
 * before anything else.
 */
@Composable
fun PhotoSurface(model: PhotosViewModel, title: String) {
    // Held with plain remember, so the route resets to Root when this leaves composition or the
    // activity is recreated.
    var route by remember { mutableStateOf<PhotoRoute>(PhotoRoute.Root) }
    // The handler is only enabled while a child route is shown.
    BackHandler(enabled = route != PhotoRoute.Root) { route = PhotoRoute.Root }
    when (route) {
        PhotoRoute.Root -> PhotosScreen(
            model = model,
            assistantName = title,
            onOpenAlbums = { route = PhotoRoute.Albums },
            onOpenRun = { route = PhotoRoute.Run },
        )
        // Child screens get no callback out; only the Back handler returns to Root.
        PhotoRoute.Albums -> PhotoAlbumsScreen(model, title)
        PhotoRoute.Run -> PhotoTransferScreen(model, title)
    }
}
