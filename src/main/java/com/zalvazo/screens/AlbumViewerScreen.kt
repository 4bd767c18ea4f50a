/*
 * Shows an album full screen as a horizontal pager, opening at the item whose id matches the start
 * id, with a top bar for close, a position counter, share and a details toggle. Each page decodes
 * the browse rendition at once. Only while a page is current does it fetch the original, then
 * shows a still picture, an animated GIF or a video player, as AlbumVideo's helpers decide. Video
 * pages keep a resume position and a count of address refreshes across player rebuilds. Sharing
 * writes the original, or else the browse bytes, into a cache folder and hands it to the system
 * chooser through a FileProvider grant.
 */
package com.zalvazo.screens

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zalvazo.components.ChipTone
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.components.StateChip
import com.zalvazo.net.AlbumItem
import com.zalvazo.net.download
import com.zalvazo.photos.ReadMark
import com.zalvazo.theme.Mode
import com.zalvazo.theme.ZalvazoTheme
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import java.io.File
import java.nio.ByteBuffer
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.io.deleteRecursively
import kotlin.io.writeBytes
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.replace
import kotlin.text.take

/**
 * The full-screen album viewer: a pager over the album's items starting at
 * [startId], with share, details and a hand-off to the photo detail screen.
 */
@Composable
fun AlbumViewerScreen(
    album: AlbumViewModel,
    photos: PhotosViewModel,
    startId: String,
    deviceName: String?,
    onClose: () -> Unit,
) {
    val items by album.items.collectAsState()
    // Computed once, on first composition only. An id not in the list gives -1, which is raised to
    // 0, so the pager opens on the first item rather than failing.
    val start = remember { items.indexOfFirst { it.id == startId }.coerceAtLeast(0) }
    // The page count lambda reads the latest list, so pages appended by later loads become
    // reachable without rebuilding the pager state.
    val pager = rememberPagerState(start) { items.size }
    var detail by remember { mutableStateOf(false) }
    // When non-null, the whole viewer is replaced by the photo detail screen for this item.
    var move by remember { mutableStateOf<AlbumItem?>(null) }
    // Swaps the share control for a spinner while a share is in progress, so a second tap cannot
    // start a parallel share.
    var sharing by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Delete or remove hands off to the photo detail screen; Back returns to the viewer.
    move?.let { item ->
        val asset = item.asLibraryAsset()
        // Closing the detail screen closes the viewer as well, because the item may no longer be
        // in the album. The remembered pager state above this early return survives, so Back lands
        // on the same page.
        PhotoDetailScreen(photos, asset, deviceName) { move = null; onClose() }
        // Back only clears the hand-off, which composes the viewer again.
        BackHandler { move = null }
        return
    }

    ZalvazoTheme(Mode.CHAT) {
        val t = LocalTheme.current
        Box(
            Modifier
                .fillMaxSize()
                .background(t.ground)
                .testTag("album.viewer"),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keying pages by item id keeps each page's remembered state attached to its item when
            // the list grows or shifts.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                key = { items[it].id },
            ) { page ->
                val item = items[page]
                // Runs once per page composition: a page near the end of what is loaded pages in
                // the next stretch of the album, so swiping carries on.
                LaunchedEffect(page) { loadMoreIfNeeded(album, item) }
                // Only the page under the pager's current index gets current = true, which is what
                // lets that page fetch its original and play video.
                ViewerPage(album, item, current = pager.currentPage == page)
            }

            // getOrNull guards against an empty list, where currentPage 0 has no item; the share
            // and details controls then do nothing.
            val item = items.getOrNull(pager.currentPage)
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(t.ground.copy(alpha = 0.8f))
                        .padding(horizontal = t.space.s2.dp, vertical = t.space.s4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    IconControl(Glyph.CLOSE, "Close", onClose)
                    Spacer(Modifier.weight(1f))
                    // The counter is 1-based: currentPage 0 in a 12-item album reads "1 of 12".
                    Text(
                        "{index} of {count}"
                            .replace("{index}", "${pager.currentPage + 1}")
                            .replace("{count}", "${items.size}"),
                        color = t.text2,
                        style = typeStyle(TypeStep.CAPTION),
                    )
                    Spacer(Modifier.weight(1f))
                    if (sharing) {
                        Box(Modifier.sizeIn(minWidth = t.hitMin.dp, minHeight = t.hitMin.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = t.text)
                        }
                    } else {
                        IconControl(Glyph.SHARE, "Share") {
                            item?.let {
                                // The launch runs in the screen's scope, so leaving the screen
                                // cancels an unfinished share.
                                scope.launch {
                                    sharing = true
                                    try {
                                        share(context, album, it)
                                    } finally {
                                        // Cleared in finally so the spinner also goes away when
                                        // the share fails or is cancelled.
                                        sharing = false
                                    }
                                }
                            }
                        }
                    }
                    IconControl(Glyph.INFO, "Details") { detail = !detail }
                }

                Spacer(Modifier.weight(1f))
                if (detail && item != null) {
                    // Tapping the remove row hands the item to the early-return branch at the top
                    // of this function.
                    Details(item, deviceName) { move = item }
                }
            }
        }
    }
}

/**
 * One page. A picture shows the browse rendition first and the original
 * replaces it once loaded while the page is current; a video plays the
 * original and asks for a fresh address after a playback error when
 * [AlbumVideo.afterError] allows it.
 */
@Composable
private fun ViewerPage(model: AlbumViewModel, item: AlbumItem, current: Boolean) {
    val t = LocalTheme.current
    // Every piece of page state is keyed on the item id, so a slot reused for another item starts
    // empty instead of showing the previous item's picture, animation or video position.
    val image = remember(item.id) { mutableStateOf<ImageBitmap?>(null) }
    val animated = remember(item.id) { mutableStateOf<ByteArray?>(null) }
    val video = remember(item.id) { mutableStateOf<VideoSource?>(null) }
    // The last playback position, kept across player rebuilds, so coming back to a video resumes
    // where it stopped.
    val resumeMs = remember(item.id) { mutableStateOf(0L) }
    // How many times a fresh video address has been requested for this item. AlbumVideo.afterError
    // reads it to decide between another attempt and failing.
    val remints = remember(item.id) { mutableStateOf(0) }
    val failed = remember(item.id) { mutableStateOf(false) }
    val scale = remember(item.id) { mutableFloatStateOf(1f) }
    val offset = remember(item.id) { mutableStateOf(Offset.Zero) }
    val scope = rememberCoroutineScope()

    // Runs for every composed page, current or not, so neighbouring pages already hold a picture
    // when swiped to. A null from browseBytes, or bytes BitmapFactory cannot decode, leave the
    // page without a picture.
    LaunchedEffect(item.id) {
        val bytes = model.browseBytes(item) ?: return@LaunchedEffect
        // Decoding happens on the Default dispatcher to keep large images off the main thread.
        image.value = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }?.asImageBitmap()
    }

    // Keyed on current as well, so the coroutine starts when the page becomes current and is
    // cancelled when it stops being current. That abandons an unfinished original download.
    LaunchedEffect(item.id, current) {
        if (!current) return@LaunchedEffect
        if (!item.isVideo) {
            try {
                val url = model.originalUrl(item) ?: return@LaunchedEffect
                val bytes = model.api.fetchBytes(url)
                // GIF bytes are kept raw because BitmapFactory would decode only one frame; the
                // ANIMATED branch decodes them with ImageDecoder.
                if (item.isGif) {
                    animated.value = bytes
                } else {
                    withContext(Dispatchers.Default) {
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }?.let {
                        image.value = it.asImageBitmap()
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that swiping away really stops this coroutine. It
                // must not be caught by the generic handler below and turned into a failure.
                throw e
            } catch (_: Exception) {
                // The browse rendition is already on screen, so the worst
                // case is a picture that stays at browse size for this visit.
                if (image.value == null) failed.value = true
            }
            return@LaunchedEffect
        }
        // Each time a video page becomes current, the failure flag and the refresh count are
        // reset, giving it a fresh set of attempts.
        failed.value = false
        remints.value = 0
        val url = model.originalUrl(item) ?: run {
            failed.value = true
            return@LaunchedEffect
        }
        // Starts at the remembered position. A video left at 42 s and revisited begins at 42000 ms
        // instead of the start.
        video.value = VideoSource(url, AlbumVideo.mimeType(item), resumeMs.value)
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The choice of what to show is made by AlbumVideo.content from these flags. The animation
        // flag also needs API 28, because ImageDecoder and AnimatedImageDrawable do not exist
        // below it.
        when (AlbumVideo.content(
            isVideo = item.isVideo,
            failed = failed.value,
            hasVideoUrl = video.value != null,
            isCurrent = current,
            hasAnimation = animated.value != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P,
            hasPicture = image.value != null,
        )) {
            AlbumVideo.Content.FAILED -> Text(
                if (item.isVideo) "That video did not load. It is still in the library."
                else "That picture did not load. It is still in the library.",
                color = t.text2,
                style = typeStyle(TypeStep.BODY),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(t.space.s4.dp)
                    .testTag("album.viewer.failed"),
            )
            AlbumVideo.Content.VIDEO -> VideoSurface(
                source = video.value!!,
                onPosition = { resumeMs.value = it },
                onError = { status, at ->
                    resumeMs.value = at
                    // Either give up, or fetch a fresh address and resume where playback stopped.
                    when (AlbumVideo.afterError(status, remints.value)) {
                        AlbumVideo.Next.FAIL -> failed.value = true
                        AlbumVideo.Next.REMINT -> {
                            // Counted before the request starts, so a second error arriving during
                            // the fetch already sees the higher count.
                            remints.value += 1
                            scope.launch {
                                val url = model.originalUrl(item)
                                if (url != null) {
                                    // A new source makes VideoSurface release the broken player
                                    // and build a new one that starts at the position where the
                                    // error happened.
                                    video.value = VideoSource(url, AlbumVideo.mimeType(item), at)
                                } else {
                                    failed.value = true
                                }
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("album.viewer.video"),
            )
            AlbumVideo.Content.ANIMATED -> {
                // The factory runs once per view, so the drawable is decoded from the bytes
                // present when this branch first appears.
                AndroidView(
                    factory = { context ->
                        ImageView(context).apply {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            // Wrapping the array in a ByteBuffer lets ImageDecoder read it without
                            // copying it to a file.
                            val source = ImageDecoder.createSource(ByteBuffer.wrap(animated.value!!))
                            val drawable = ImageDecoder.decodeDrawable(source)
                            setImageDrawable(drawable)
                            (drawable as? AnimatedImageDrawable)?.start()
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            AlbumVideo.Content.PICTURE -> Image(
                bitmap = image.value!!,
                contentDescription = AlbumViewModel.dayTitle(item.day),
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("album.viewer.photo")
                    // Pinch zooms between 1x and 5x; a double tap toggles 2.5x.
                    .pointerInput(item.id) {
                        // Zoom multiplies the current scale and is clamped. At scale 4, a pinch
                        // factor of 1.5 gives 6, which is held at 5. Panning is applied only while
                        // zoomed in, and the offset snaps back to zero once the scale returns to
                        // 1.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
                            offset.value = if (scale.floatValue > 1f) offset.value + pan else Offset.Zero
                        }
                    }
                    .pointerInput(item.id) {
                        // Any zoom above 1x, whether from a pinch or an earlier double tap, goes
                        // back to 1x with the offset cleared; from 1x it jumps to 2.5x.
                        detectTapGestures(onDoubleTap = {
                            scale.floatValue = if (scale.floatValue > 1f) 1f else 2.5f
                            if (scale.floatValue == 1f) offset.value = Offset.Zero
                        })
                    }
                    .graphicsLayer(
                        scaleX = scale.floatValue,
                        scaleY = scale.floatValue,
                        translationX = offset.value.x,
                        translationY = offset.value.y,
                    ),
                contentScale = ContentScale.Fit,
            )
            AlbumVideo.Content.LOADING -> CircularProgressIndicator(color = t.text)
        }
    }
}

/**
 * Plays one video source in an ExoPlayer that is released when the source
 * changes or the surface leaves composition; the last position is reported
 * on the way out.
 */
@Composable
private fun VideoSurface(
    source: VideoSource,
    onPosition: (Long) -> Unit,
    onError: (status: Int?, resumeAtMs: Long) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Both callbacks are read through updated state, so the listener and the dispose block,
    // created once per source, always call the latest lambdas from the page.
    val onPlaybackError by rememberUpdatedState(onError)
    val position by rememberUpdatedState(onPosition)
    val player = remember { mutableStateOf<ExoPlayer?>(null) }

    // Keyed on source, so each new source disposes the old player before building the next. At
    // most one player is alive per surface.
    DisposableEffect(source) {
        val exo = ExoPlayer.Builder(context).build()
        exo.setMediaItem(
            MediaItem.Builder()
                .setUri(source.url)
                .setMimeType(source.mimeType)
                .build(),
            source.startAtMs,
        )
        exo.playWhenReady = true
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // The position at the moment of the error is passed up so a replacement player can
                // resume there.
                onPlaybackError(httpStatus(error), exo.currentPosition)
            }
        }
        exo.addListener(listener)
        exo.prepare()
        player.value = exo
        onDispose {
            // The position is read before release, since a released player can no longer report
            // it. This is how resumeMs survives leaving the page.
            position(exo.currentPosition)
            exo.removeListener(listener)
            exo.release()
            // Clearing the state makes the view's update block detach the released player.
            player.value = null
        }
    }

    // update runs again whenever player.value changes, so the view always points at the live
    // player. onRelease detaches it when the view leaves composition.
    AndroidView(
        factory = { PlayerView(it) },
        update = { view -> view.player = player.value },
        onRelease = { it.player = null },
        modifier = modifier,
    )
}

/**
 * The HTTP status behind a playback error, found by walking Media3's cause
 * chain; null when no HTTP response code is part of it.
 */
@OptIn(UnstableApi::class)
internal fun httpStatus(error: PlaybackException): Int? {
    // The error itself is skipped; the search starts at its cause and follows each nested cause. A
    // chain of PlaybackException, an IO wrapper and then InvalidResponseCodeException with code
    // 403 returns 403.
    var cause: Throwable? = error.cause
    while (cause != null) {
        if (cause is HttpDataSource.InvalidResponseCodeException) return cause.responseCode
        cause = cause.cause
    }
    return null
}

/**
 * The details panel shown under the pager: capture time, who backed the item up, source device,
 * storage and read-state chips, and the row that starts delete or remove.
 */
@Composable
private fun Details(item: AlbumItem, deviceName: String?, onRemove: () -> Unit) {
    val t = LocalTheme.current
    // The read mark supplies the chip label, its tone and the longer detail line that names this
    // device.
    val mark = ReadMark.of(item.understoodState, item.understoodBy)
    Column(
        Modifier
            .fillMaxWidth()
            .background(t.raised)
            .padding(t.space.s4.dp)
            .testTag("album.viewer.details"),
        verticalArrangement = Arrangement.spacedBy(t.space.s2.dp),
    ) {
        Text(
            "Taken {date}".replace("{date}", taken(item)),
            color = t.text, style = typeStyle(TypeStep.BODY),
        )
        Text(AlbumViewModel.backedUpBy(item), color = t.text2, style = typeStyle(TypeStep.BODY_SM))
        // The device line is left out entirely when deviceName gives null for the item's device.
        AlbumViewModel.deviceName(item.device)?.let {
            Text("From {device}".replace("{device}", it), color = t.text2, style = typeStyle(TypeStep.BODY_SM))
        }
        if (!item.isGif) {
            // Storage and read-state chips; not shown for GIFs.
            Row(horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp), verticalAlignment = Alignment.Top) {
                StateChip("Stored", ChipTone.SAFE)
                StateChip(mark.chip, mark.tone)
            }
            Text(mark.detail(deviceName), color = t.text3, style = typeStyle(TypeStep.CAPTION))
        }
        // The whole row is the hit target, at least the theme's minimum touch height tall, and is
        // announced as a button.
        Row(
            Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = t.hitMin.dp)
                .clickable(role = Role.Button, onClick = onRemove),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Delete, or remove from this phone",
                color = t.accentText, style = typeStyle(TypeStep.BODY_SM),
            )
            Spacer(Modifier.weight(1f))
            GlyphIcon(Glyph.CHEV, GlyphSize.SMALL, t.text3)
        }
    }
}

/**
 * A glyph-only button padded to the theme's minimum hit size. The semantics description gives
 * screen readers the label that the glyph lacks.
 */
@Composable
private fun IconControl(glyph: Glyph, description: String, onClick: () -> Unit) {
    val t = LocalTheme.current
    Box(
        Modifier
            .sizeIn(minWidth = t.hitMin.dp, minHeight = t.hitMin.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) { GlyphIcon(glyph, tint = t.text) }
}

/**
 * Prefers capturedAt over takenAt and formats it as a long date with a short time in the device
 * locale. Any parse failure falls back to the album's day title instead of throwing.
 */
private fun taken(item: AlbumItem): String = try {
    OffsetDateTime.parse(item.capturedAt ?: item.takenAt)
        .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.SHORT))
} catch (e: Exception) {
    AlbumViewModel.dayTitle(item.day)
}

/**
 * Shares the item through the OS share sheet. The file is written to the
 * app cache and handed over behind a FileProvider read grant.
 */
internal suspend fun share(context: Context, album: AlbumViewModel, item: AlbumItem) {
    // The type is lowercased before matching, so "IMAGE/PNG" yields png. Unknown types fall back
    // by kind: "image/webp" becomes jpg and an unknown video type becomes mp4.
    val extension = when (item.mimeType.lowercase()) {
        "image/heic", "image/heif" -> "heic"
        "image/gif" -> "gif"
        "image/png" -> "png"
        "video/mp4" -> "mp4"
        "video/quicktime" -> "mov"
        else -> if (item.isVideo) "mp4" else "jpg"
    }
    val dir = File(context.cacheDir, "shared")
    // The name combines the day with the first eight characters of the id. take(8) tolerates
    // shorter ids.
    val file = File(dir, "${item.day}-${item.id.take(8)}.$extension")
    withContext(Dispatchers.IO) {
        // The folder is wiped before each share, so only the latest shared file stays in the
        // cache.
        dir.deleteRecursively()
        dir.mkdirs()
    }
    // The original is downloaded when possible; otherwise the browse
    // rendition is shared as a JPEG.
    val downloaded = try {
        val url = album.originalUrl(item)
        if (url != null) {
            album.api.download(url, file)
            true
        } else {
            false
        }
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown rather than treated as a failed download, so a
        // cancelled share stops instead of falling back to the browse bytes.
        throw e
    } catch (_: Exception) {
        // Any other download failure falls through to sharing the browse rendition.
        false
    }
    val written = if (downloaded) {
        file
    } else {
        // With neither the original nor browse bytes available, the share ends quietly without
        // opening the chooser.
        val bytes = album.browseBytes(item) ?: return
        withContext(Dispatchers.IO) {
            // The fallback is always written with a jpg extension, matching the image/jpeg type
            // set below.
            File(dir, "${item.day}-${item.id.take(8)}.jpg").apply { writeBytes(bytes) }
        }
    }
    // getUriForFile throws unless a provider with this authority covers the cache folder, so the
    // authority string and the folder name go together.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.pictures", written)
    val send = Intent(Intent.ACTION_SEND).apply {
        // The downloaded file keeps the item's own type; the fallback is always declared as JPEG.
        type = if (downloaded) item.mimeType else "image/jpeg"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the receiving app open the content URI without any storage
        // permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK lets the chooser start even when the context passed in is not an Activity.
    context.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
