package com.zalvazo.screens

import com.zalvazo.net.AlbumItem

/** Loads the next page when the view model asks for it at this item. */
internal suspend fun loadMoreIfNeeded(viewModel: AlbumViewModel, item: AlbumItem?) {
    // The view model alone decides, including for a null item.
    if (viewModel.shouldLoadMore(item)) {
        viewModel.loadMore()
    }
}
