/*
 * Renders the household photo library from the state flows of PhotosViewModel. PhotoLibraryScreen
 * collects the phase, the asset list, the has-more flag and the note, and starts a load when it
 * enters composition. It then branches on the phase: in the populated and loading-more phases it
 * lays out a three-column grid of PhotoTile cells, a paging button, and panels worked out from the
 * whole list. Each PhotoTile fetches and decodes its own browse bytes through the model, keyed by
 * asset id, and shows a gradient chosen from the content hash until an image exists. photoCaptured
 * turns an ISO instant into a localized date, which the tile uses for both its caption and its
 * spoken description.
 */
package com.zalvazo.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.StateChip
import com.zalvazo.components.ChipTone
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.LibraryAsset
import com.zalvazo.photos.ReadMark
import com.zalvazo.photos.ReadingPanel
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.abs

/**
 * Photos in this household's library. Stored and read are shown as
 * separate facts, since they finish at different times.
 */
@Composable
fun PhotoLibraryScreen(model: PhotosViewModel, assistant: String?, onOpen: (LibraryAsset) -> Unit) {
    val t = LocalTheme.current
    // The phase alone picks which branch renders, so each change to it recomposes the whole
    // column.
    val phase by model.libraryPhase.collectAsState()
    val library by model.library.collectAsState()
    val more by model.libraryHasMore.collectAsState()
    val note by model.note.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so loadLibrary runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { model.loadLibrary() }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
            Text("Photos", color = t.text, style = typeStyle(TypeStep.DISPLAY))

            // Binding the phase to p lets the Error branch read its message through a smart cast.
            when (val p = phase) {
                is LibraryPhase.Loading -> CircularProgressIndicator(color = t.accentSolid)

                is LibraryPhase.Refused -> NotePanel(
                    "Seeing the library is not yours to do here",
                    "Looking at this household's photographs belongs to whoever manages it.",
                )

                is LibraryPhase.Empty -> EmptyState(
                    "No photographs here yet",
                    "Nothing in this household has been backed up. Turn the backup on and what this phone shares starts arriving here, along with whatever the other phones in the house send.",
                )

                is LibraryPhase.Error -> ErrorSummary(listOf(p.message))

                is LibraryPhase.Populated, is LibraryPhase.LoadingMore -> {
                    // What the chips mean is said once here, so the cells
                    // carry only the facts.
                    Text(
                        AssistantCopy.render(
                            "Stored means the file is in this household's storage. " +
                                "Read means {assistant} has looked at it and can find it by what is in it. " +
                                "They finish at different times.",
                            assistant,
                        ),
                        color = t.text3, style = typeStyle(TypeStep.CAPTION),
                    )

                    // A bounded height, since the grid sits inside the
                    // screen's own scroll.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxWidth().heightIn(max = 2000.dp),
                        verticalArrangement = Arrangement.spacedBy(t.space.s3.dp),
                        horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
                    ) {
                        // Keying by id ties each tile's remembered bytes and fetch effect to its
                        // asset as pages append. The ids must be unique within library, because
                        // the lazy grid does not accept repeated keys.
                        items(library, key = { it.id }) { asset ->
                            PhotoTile(model, asset) { onOpen(asset) }
                        }
                    }

                    // The button is disabled while the phase is LoadingMore, so a tap cannot start
                    // a second page load while one is in flight. It launches in the remembered
                    // scope, so the load is cancelled if the screen leaves composition.
                    if (more) {
                        QuietButton(
                            "Show more photographs",
                            enabled = phase !is LibraryPhase.LoadingMore,
                        ) { scope.launch { model.loadMoreLibrary() } }
                    }

                    // Without a browse copy, the original has to be fetched.
                    if (library.any { !it.hasBrowseCopy }) {
                        // Shown once for the whole list when any asset lacks a browse copy. Each
                        // such tile also carries its own short label.
                        NotePanel(
                            "No small copy",
                            "No smaller copy has been made for browsing. Open it to fetch the original.",
                        )
                    }

                    // Not reported and not read are different facts.
                    when (val panel = ReadMark.panel(library)) {
                        // With None, no Understanding section appears at all.
                        ReadingPanel.None -> {}

                        is ReadingPanel.Coverage -> {
                            SectionLabel("Understanding")
                            // The counts fill the template. For example, read 4 and total 9 give
                            // "4 of 9 shown here have been read".
                            NotePanel(
                                "{read} of {total} shown here have been read"
                                    .replace("{read}", panel.read.toString())
                                    .replace("{total}", panel.total.toString()),
                                "A photograph can be found by what is in it only once it has been read. A phone with the on-device model reads what it backs up, and the server reads the photos no phone has.",
                            )
                        }

                        // Kept apart from Coverage, so an unreported state is never shown as zero
                        // read.
                        ReadingPanel.Unreported -> {
                            SectionLabel("Understanding")
                            NotePanel(
                                AssistantCopy.render("Whether {assistant} has read these is not reported yet", assistant),
                                "The server does not report it yet.",
                            )
                        }
                    }

                    // An empty note hides the panel, so the model clears the message by setting an
                    // empty string.
                    if (note.isNotEmpty()) {
                        NotePanel("Photos", note)
                    }
                }
            }
        }
    }
}

/**
 * One photograph: the browse copy when it has arrived, otherwise a
 * placeholder, followed by the capture date and the stored and read chips.
 */
@Composable
fun PhotoTile(model: PhotosViewModel, asset: LibraryAsset, onClick: () -> Unit) {
    val t = LocalTheme.current
    // The state is remembered per asset id, so a reused slot starts again at null instead of
    // showing the previous asset's image.
    val (bytes, setBytes) = remember(asset.id) { mutableStateOf<ByteArray?>(null) }
    LaunchedEffect(asset.id) {
        // Only assets with a browse copy fetch bytes. The others keep null and show the text label
        // instead.
        if (asset.hasBrowseCopy) {
            setBytes(model.image(asset, "browse"))
        }
    }

    // Placeholder gradient in quiet theme shades, picked from the content
    // hash so a tile keeps its colours.
    val warms = listOf(t.line to t.raised, t.raised to t.line, t.line to t.ground)
    // The same contentHash always gives the same pair. For example, a hashCode of -7 gives abs 7,
    // 7 % 3 = 1, and so the pair raised to line.
    val warm = warms[abs(asset.contentHash.hashCode()) % warms.size]
    // Computed once and used both for the visible caption and for the accessibility description.
    val captured = photoCaptured(asset.capturedAt)
    // Read is its own fact, shown apart from stored.
    val readMark = ReadMark.of(asset)
    // clearAndSetSemantics drops the children's own semantics, so a screen reader hears one joined
    // phrase such as "No capture date, Stored, " followed by the read chip text.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .clearAndSetSemantics {
                contentDescription = buildList {
                    add(captured)
                    add("Stored")
                    add(readMark.chip)
                }.joinToString(", ")
            },
        verticalArrangement = Arrangement.spacedBy(t.space.s1.dp),
    ) {
        // Decoding is remembered against the byte array, so it runs only when new bytes arrive.
        // BitmapFactory returns null for data it cannot decode, which leaves the placeholder
        // showing.
        val image = remember(bytes) {
            bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(t.radius.chip.dp))
                .background(Brush.linearGradient(warm.toList()))
                .border(1.dp, t.line, RoundedCornerShape(t.radius.chip.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // While the bytes are pending, or if decoding failed, an asset that has a browse copy
            // shows only the gradient. It shows no label.
            if (image != null) {
                Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    contentScale = ContentScale.Crop,
                )
            } else if (!asset.hasBrowseCopy) {
                // The label fits inside the square tile because it is small, padded and centred.
                Text(
                    "No small copy",
                    modifier = Modifier.padding(t.space.s1.dp),
                    color = t.text3, textAlign = TextAlign.Center,
                    style = typeStyle(TypeStep.CAPTION),
                )
            }
        }
        Text(
            captured, color = t.text3, style = typeStyle(TypeStep.CAPTION),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Every listed asset is shown as stored with the SAFE tone. Only the read chip varies, and
        // it comes from ReadMark.
        StateChip("Stored", ChipTone.SAFE)
        StateChip(readMark.chip, readMark.tone)
    }
}

/**
 * A null input, or any string that Instant.parse rejects (for example a date with no time or
 * offset), yields "No capture date" and never throws. Parsed instants are formatted in the
 * device's default zone, so near midnight the shown day can differ from the UTC day.
 */
fun photoCaptured(iso: String?): String {
    if (iso == null) return "No capture date"
    return try {
        DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM)
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    } catch (e: Exception) {
        "No capture date"
    }
}
