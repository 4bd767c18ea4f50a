/*
 * Holds the state captured by the album viewer and, when Compose invokes it as composable content,
 * passes all of it unchanged to AlbumViewerScaffold along with the composer and change flags.
 */
package com.zalvazo.screens

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.net.AlbumItem
import kotlinx.coroutines.CoroutineScope

/** Composable content of the album viewer; forwards its captured state to the screen body. */
class AlbumViewerLambda20(
    val pagerState: PagerState,
    val currentPage: State<AlbumItem?>,
    val viewModel: AlbumViewModel,
    val albumId: String,
    val onBack: () -> Unit,
    val scope: CoroutineScope,
    val context: Context,
    val sharing: MutableState<Boolean>,
    val failed: MutableState<Set<String>>,
    val video: MutableState<VideoSource?>,
) : Function2<Composer?, Int, Unit> {
    /**
     * The ten captured values are passed by position in constructor order, so adding or reordering
     * a field means matching AlbumViewerScaffold's parameter order, and changed is forwarded as
     * received.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        AlbumViewerScaffold(
            pagerState,
            currentPage,
            viewModel,
            albumId,
            onBack,
            scope,
            context,
            sharing,
            failed,
            video,
            composer,
            changed,
        )
    }
}
