/*
 * Shows one household's photo album and lets the user move between the photo grid, the photo
 * viewer and the backup settings. HomeAlbum builds an AlbumViewModel for the household, and
 * AlbumSurfaceBody keeps the current route in composition state to pick which screen to show.
 * AlbumScreen reads the album's and the phone's backup state flows and draws a three-column grid:
 * a header with the BackupStrip, then either one status block or the photos grouped by day. The
 * album reloads when the screen resumes, when a backup run finishes, when the user returns from
 * the viewer or settings, and on retry. Each tile fetches and decodes its browse copy off the main
 * thread and caches the result in TileDecoder.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.net.AlbumItem
import com.zalvazo.net.ApiClient
import com.zalvazo.net.Household
import com.zalvazo.net.PhotosApi
import com.zalvazo.photos.AlbumBytes
import com.zalvazo.photos.LibraryGrant
import com.zalvazo.photos.TileDecoder
import com.zalvazo.theme.Mode
import com.zalvazo.theme.ZalvazoTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The album with its routes: the grid, the viewer and the backup settings. */
@Composable
fun AlbumSurface(album: AlbumViewModel, photos: PhotosViewModel, deviceName: String?) {
    // A thin public entry that hands everything straight to the private body, which owns the route
    // state.
    AlbumSurfaceBody(album, photos, deviceName)
}

/** The album of one household; the view model is kept while the household stays the same. */
@Composable
fun HomeAlbum(client: ApiClient, photos: PhotosViewModel, home: Household, deviceName: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on home.id only, so a new Household instance with the same id keeps the old view model
    // and the home value it was built with. A different id builds a fresh view model, which starts
    // from its own empty state.
    val album = remember(home.id) {
        // The scope belongs to this composable's place in the tree, so work the view model
        // launches in it is cancelled when HomeAlbum leaves composition.
        AlbumViewModel(PhotosApi(client), photos, AlbumBytes.shared(context), scope, home)
    }
    AlbumSurface(album, photos, deviceName)
}

@Composable
private fun AlbumSurfaceBody(album: AlbumViewModel, photos: PhotosViewModel, deviceName: String?) {
    // Uses plain remember, so the route is lost and resets to the grid whenever this body leaves
    // composition.
    var route by remember { mutableStateOf<AlbumRoute>(AlbumRoute.Grid) }
    val scope = rememberCoroutineScope()

    // Back from the viewer or the settings returns to the grid and reloads it.
    BackHandler(enabled = route != AlbumRoute.Grid) {
        route = AlbumRoute.Grid
        // Launched in this body's scope rather than the grid's, because the grid is not composed
        // yet when the back press is handled.
        scope.launch { album.load() }
    }

    // Binding the route to a local lets the Viewer branch smart-cast and read startId.
    when (val current = route) {
        AlbumRoute.Grid -> AlbumScreen(
            album,
            photos,
            onOpen = { route = AlbumRoute.Viewer(it.id) },
            onSettings = { route = AlbumRoute.Settings },
        )
        is AlbumRoute.Viewer -> AlbumViewerScreen(album, photos, current.startId, deviceName) {
            // Closing the viewer does the same as back: return to the grid and reload, so edits
            // made in the viewer show up.
            route = AlbumRoute.Grid
            scope.launch { album.load() }
        }
        // The settings surface takes a non-null name, so a missing device name is passed as an
        // empty string.
        AlbumRoute.Settings -> PhotoSurface(photos, deviceName.orEmpty())
    }
}

/** The album grid: a header with the backup strip, then the photos by day, three across. */
@Composable
fun AlbumScreen(
    album: AlbumViewModel,
    photos: PhotosViewModel,
    onOpen: (AlbumItem) -> Unit,
    onSettings: () -> Unit,
) {
    // Each flow becomes Compose state here, so a new value on any of them recomposes the grid.
    val phase by album.phase.collectAsState()
    val items by album.items.collectAsState()
    val loadingMore by album.loadingMore.collectAsState()
    val moreFailed by album.moreFailed.collectAsState()
    val reachedEnd by album.reachedEnd.collectAsState()
    val finishedRuns by photos.finishedRuns.collectAsState()
    val householdName by photos.householdName.collectAsState()
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Reload whenever the screen comes back to the foreground.
    LaunchedEffect(Unit) {
        // repeatOnLifecycle runs the block every time the lifecycle reaches RESUMED and cancels it
        // when it drops below. The first composition while resumed therefore also counts as a
        // resume and triggers a load.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { album.load() }
    }
    // A finished backup run may have added photos.
    LaunchedEffect(finishedRuns) {
        // This effect also runs on first composition. If runs had already finished before the
        // screen appeared, the count is above zero and the album loads again at once.
        if (finishedRuns > 0) album.load()
    }

    // Tiles are decoded at a third of the screen width.
    val tilePixels = with(LocalDensity.current) { (LocalConfiguration.current.screenWidthDp.dp / 3).roundToPx() }

    ZalvazoTheme(Mode.HOUSEHOLD) {
        val t = localTheme.current
        // Full-width header, status and footer items span all three columns through maxLineSpan.
        // Only the photo tiles take one cell each.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize().background(t.ground).testTag("album.grid"),
            verticalArrangement = Arrangement.spacedBy(t.space.s1.dp),
            horizontalArrangement = Arrangement.spacedBy(t.space.s1.dp),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(
                    modifier = Modifier.padding(t.space.s4.dp),
                    verticalArrangement = Arrangement.spacedBy(t.space.s4.dp),
                ) {
                    Text("Photos", style = typeStyle(TypeStep.DISPLAY), color = t.text)
                    // Prefers the name of the household the album was built for. It falls back to
                    // the household name from the backup view model, and shows no line at all when
                    // that is empty.
                    val name = album.home?.name ?: householdName
                    if (name.isNotEmpty()) {
                        Text(
                            name,
                            modifier = Modifier.testTag("album.home"),
                            style = typeStyle(TypeStep.LABEL),
                            color = t.text2,
                        )
                    }
                    BackupStrip(photos, onSettings)
                }
            }
            // Exactly one phase block follows the header. Only Populated adds day headings, tiles
            // and the paging footer.
            when (val current = phase) {
                AlbumPhase.Loading -> item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(t.space.s6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = t.accentSolid)
                    }
                }
                AlbumPhase.Refused -> item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(modifier = Modifier.padding(horizontal = t.space.s4.dp)) {
                        NotePanel(
                            "Seeing the library is not yours to do here",
                            "Looking at this household's photographs belongs to whoever manages it.",
                        )
                    }
                }
                AlbumPhase.NoHome -> item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(modifier = Modifier.padding(horizontal = t.space.s4.dp).testTag("album.noHome")) {
                        EmptyState(
                            "No home chosen",
                            "Photos belong to one home. Go back and pick the home whose album you want to see.",
                        )
                    }
                }
                AlbumPhase.Empty -> item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        modifier = Modifier.padding(horizontal = t.space.s4.dp).testTag("album.empty"),
                        verticalArrangement = Arrangement.spacedBy(t.space.s4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        GlyphIcon(Glyph.PHOTO, tint = t.text3)
                        EmptyState(
                            "No photos in this home yet",
                            "Turn on backup on any phone here. Every picture it sends appears in this album, for everyone in the home.",
                        )
                        // The button that leads to backup settings is offered only when the backup
                        // view model reports write access.
                        if (photos.canWrite()) {
                            PrimaryButton("Turn on backup") { onSettings() }
                        }
                    }
                }
                is AlbumPhase.Error -> item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        modifier = Modifier.padding(horizontal = t.space.s4.dp),
                        verticalArrangement = Arrangement.spacedBy(t.space.s3.dp),
                    ) {
                        ErrorSummary(listOf(current.message))
                        // Retry runs a full load, which can move the phase to any of the other
                        // states.
                        QuietButton("Try again") { scope.launch { album.load() } }
                    }
                }
                AlbumPhase.Populated -> {
                    // Sections are rebuilt from the current items each time the grid content runs,
                    // so newly paged items join their day groups.
                    for (section in album.sections(items)) {
                        // Lazy grid keys must be unique, so each day may head only one section.
                        item(key = "day-${section.day}", span = { GridItemSpan(maxLineSpan) }) {
                            Text(
                                AlbumViewModel.dayTitle(section.day),
                                modifier = Modifier
                                    .padding(horizontal = t.space.s4.dp, vertical = t.space.s2.dp)
                                    .semantics { heading() },
                                style = typeStyle(TypeStep.LABEL),
                                color = t.text2,
                            )
                        }
                        // Keying tiles by item id keeps each tile's remembered bitmap and effects
                        // attached to the same item when pages are added or sections shift.
                        items(section.items, key = { it.id }) { item ->
                            AlbumTile(album, item, tilePixels) { onOpen(item) }
                            // Reruns only when item.id changes; leaving composition cancels the
                            // prefetch (the next page near the end, the neighbours' browse copies).
                            LaunchedEffect(item.id) { prefetchBrowse(album, item, tilePixels) }
                        }
                    }
                    // The footer checks its states in order: a spinner while more are loading,
                    // then a retry after a failed page, then the end note. It shows nothing when
                    // none of these hold.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(t.space.s4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (loadingMore) {
                                CircularProgressIndicator(color = t.accentSolid)
                            } else if (moreFailed) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(
                                        "The next photos did not load.",
                                        style = typeStyle(TypeStep.BODY_SM),
                                        color = t.text2,
                                    )
                                    // Retries only the next page and keeps the photos already
                                    // shown.
                                    QuietButton("Try again") { scope.launch { album.loadMore() } }
                                }
                            } else if (reachedEnd) {
                                Text(
                                    "That is every photo in this home.",
                                    style = typeStyle(TypeStep.CAPTION),
                                    color = t.text3,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One square tile of the album grid: the decoded browse copy, a note where the
 * item has no browse copy yet, and a duration badge on videos.
 */
@Composable
private fun AlbumTile(
    album: AlbumViewModel,
    item: AlbumItem,
    pixels: Int,
    onClick: () -> Unit,
) {
    val t = localTheme.current
    val household = album.householdId.orEmpty()

    // Decoded tiles are cached per household, content hash and size; on a miss
    // the browse copy is fetched and decoded off the main thread.
    val bitmap = remember(item.id) { mutableStateOf(TileDecoder.cached(household, item.contentHash, pixels)) }
    // Keying on derivativeState retries the fetch when the server's state of the browse copy
    // changes, for example once a copy is made for an item that had none.
    LaunchedEffect(item.id, item.derivativeState) {
        // A cache hit, or an earlier successful decode, ends the effect without fetching.
        if (bitmap.value != null) return@LaunchedEffect
        // When no bytes come back, the tile keeps whatever it shows now and waits for the next key
        // change.
        val bytes = album.browseBytes(item) ?: return@LaunchedEffect
        // Decoding runs on the Default dispatcher so large images do not block the main thread.
        val decoded = withContext(Dispatchers.Default) { TileDecoder.decode(bytes, pixels) }
        // Only successful decodes enter the shared cache. A failed decode is retried on the next
        // key change instead of being stored.
        if (decoded != null) TileDecoder.remember(household, item.contentHash, pixels, decoded)
        bitmap.value = decoded
    }

    // Builds the tile's spoken description by filling the placeholders, so videos name their
    // duration as well as their day.
    val word = if (item.isVideo) {
        "Video, {duration}, {date}"
            .replace("{duration}", AlbumViewModel.duration(item.durationMs))
            .replace("{date}", AlbumViewModel.dayTitle(item.day))
    } else {
        "Photo, {date}".replace("{date}", AlbumViewModel.dayTitle(item.day))
    }

    // The single description set here stands for the whole tile, since the inner note and badge
    // clear their own semantics.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .background(t.raised)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = word }
            .testTag("album.tile.${item.id}"),
        contentAlignment = Alignment.TopStart,
    ) {
        // There are three cases: the decoded bitmap; a note when the item has no browse copy yet;
        // otherwise the plain raised background while the copy loads.
        if (bitmap.value != null) {
            Image(
                bitmap = bitmap.value!!.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (!item.hasBrowseCopy) {
            Column(
                modifier = Modifier.fillMaxSize().padding(t.space.s1.dp).clearAndSetSemantics { },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                GlyphIcon(Glyph.PHOTO, GlyphSize.SMALL, tint = t.text3)
                Text(
                    "No small copy yet",
                    style = typeStyle(TypeStep.CAPTION),
                    color = t.text3,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            }
        }
        if (item.isVideo) {
            // Duration badge, hidden from accessibility: the tile's description
            // already names the video and its duration.
            Row(
                modifier = Modifier.align(Alignment.BottomStart).padding(t.space.s1.dp)
                    .background(t.raised, RoundedCornerShape(t.radius.pill.dp))
                    .padding(horizontal = t.space.s1.dp)
                    .clearAndSetSemantics { },
                horizontalArrangement = Arrangement.spacedBy(t.space.s1.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlyphIcon(Glyph.PLAY, size = GlyphSize.TINY, tint = t.text)
                Text(AlbumViewModel.duration(item.durationMs), style = typeStyle(TypeStep.CAPTION), color = t.text)
            }
        }
    }
}

/**
 * Sums up this phone's backup state in one sentence plus a backed-up count, offers at most one
 * action, and links to the backup settings.
 */
@Composable
private fun BackupStrip(photos: PhotosViewModel, onSettings: () -> Unit) {
    val t = localTheme.current
    val grant by photos.grant.collectAsState()
    val running by photos.isRunning.collectAsState()
    val pending by photos.pending.collectAsState()
    val queueKnown by photos.queueKnown.collectAsState()
    // Counts only ledger entries marked as backed up. The count is recomputed on every
    // recomposition of the strip.
    val backedUp = photos.ledger.collectAsState().value.count { it.isBackedUp }
    val scope = rememberCoroutineScope()

    // The first matching case wins. With the library shared, the queue not yet counted and a run
    // in progress, the second case fails on running, so the strip shows the "Backing up" text with
    // the pending count.
    val status = when {
        grant == LibraryGrant.NONE -> "This phone has not shared its photos"
        // "Counting" shows only while nothing is running; a running backup moves on to the running
        // message even before the queue is known.
        !queueKnown && !running -> "Counting what this phone has to send"
        running -> "Backing up. {count} left".replace("{count}", pending.size.toString())
        pending.isNotEmpty() -> "{count} waiting to go up".replace("{count}", pending.size.toString())
        else -> "Everything this phone shares is backed up"
    }

    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(t.radius.inner.dp))
            .background(t.raised)
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
            .padding(horizontal = t.space.s3.dp)
            .padding(top = t.space.s3.dp)
            .testTag("album.backupStrip"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(t.space.s1.dp)) {
                Text(
                    status,
                    style = typeStyle(TypeStep.BODY),
                    color = if (grant == LibraryGrant.NONE) t.danger else t.text,
                )
                Text(
                    "{count} backed up from this phone".replace("{count}", backedUp.toString()),
                    style = typeStyle(TypeStep.CAPTION),
                    color = t.text3,
                )
            }
            when {
                // Actions follow the same order as the status: Allow when nothing is shared, Pause
                // while running, and Back up now only when the queue is known, not empty and
                // writable.
                grant == LibraryGrant.NONE -> SmallButton("Allow") {
                    // widenGrant is launched in a coroutine because it suspends, while pause and
                    // start are called directly.
                    scope.launch { photos.widenGrant() }
                }
                running -> SmallButton("Pause backup") { photos.pause() }
                queueKnown && pending.isNotEmpty() && photos.canWrite() ->
                    SmallButton("Back up now") { photos.start() }
                else -> {}
            }
        }
        // The row that opens the backup settings.
        Row(
            modifier = Modifier.fillMaxWidth().sizeIn(minHeight = t.hitMin.dp)
                .clickable(role = Role.Button, onClick = onSettings),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Backup settings", style = typeStyle(TypeStep.BODY_SM), color = t.accentText)
            Spacer(Modifier.weight(1f))
            GlyphIcon(Glyph.CHEV, GlyphSize.SMALL, tint = t.text3)
        }
    }
}

/**
 * Makes a touch target at least hitMin in both directions around a smaller visible pill, so the
 * label can stay compact without shrinking the tappable area. The button role is set both through
 * clickable and through semantics.
 */
@Composable
fun SmallButton(title: String, onClick: () -> Unit) {
    val t = localTheme.current
    Box(
        modifier = Modifier.sizeIn(minWidth = t.hitMin.dp, minHeight = t.hitMin.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            modifier = Modifier.background(t.accentSolid, RoundedCornerShape(t.radius.pill.dp))
                .padding(horizontal = t.space.s3.dp, vertical = t.space.s2.dp),
            style = typeStyle(TypeStep.LABEL),
            color = t.onAccent,
        )
    }
}
