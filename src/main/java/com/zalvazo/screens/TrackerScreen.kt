package com.zalvazo.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalvazo.components.Disc
import com.zalvazo.components.DiscSize
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.components.ScreenView
import com.zalvazo.net.Household
import com.zalvazo.net.LocationSharingApi
import com.zalvazo.net.TrackerRow
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** The household's Locations screen: an optional map of the members, one row per member, and
 * the share disclosure row when it is offered. The screen fetches on entry and again on every
 * later resume.
 */
@Composable
fun TrackerScreen(
    household: Household,
    api: LocationSharingApi,
    onShare: () -> Unit,
) {
    // The model is rebuilt when the household id or the api changes, so state never carries over
    // between households.
    val model = remember(household.id, api) { TrackerViewModel(api, household.id) }
    val state by model.state.collectAsState()
    val offersShare by model.offersShare.collectAsState()
    // Which person the map is showing alone, if any.
    var focused by remember(household.id) { mutableStateOf<String?>(null) }

    // Fetch on entry and again on every resume after the first.
    LaunchedEffect(model) { model.appeared() }
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    DisposableEffect(owner, model) {
        // addObserver replays the events up to the owner's current state, so an already resumed
        // owner sends an ON_RESUME at once. That first ON_RESUME is skipped because the
        // LaunchedEffect above has already fetched on entry.
        var entered = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (entered) {
                    // The observer callback is not a coroutine, so the fetch runs in the
                    // composition's scope, which is cancelled when this screen leaves the
                    // composition.
                    scope.launch { model.appeared() }
                } else {
                    entered = true
                }
            }
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops an old owner or model from triggering fetches
        // after either one changes.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    ScreenView {
        val t = LocalTheme.current
        Text("Locations", color = t.text, style = typeStyle(TypeStep.DISPLAY))
        when (val face = TrackerText.face(state, household.name)) {
            TrackerFace.Loading -> CircularProgressIndicator(color = t.accent)
            is TrackerFace.Note -> EmptyState("Locations", face.message)
            is TrackerFace.Error -> ErrorSummary(listOf(face.message))
            is TrackerFace.Rows -> {
                // The result of keptFocus, not the raw focused value, drives the map, the chip and
                // each row's selected state.
                val focusedId = TrackerText.keptFocus(focused, face.rows)
                // The map shows only when some row has a fresh spot; otherwise the row list
                // stands alone.
                if (TrackerText.hasFreshSpot(face.rows)) {
                    TrackerMapSlot(
                        household.id, face.rows, api,
                        focusedId = focusedId,
                        onPersonTap = { id ->
                            val row = face.rows.find { it.personId == id }
                            if (row != null) focused = TrackerText.nextFocus(focusedId, row)
                        },
                        onClear = { focused = null },
                    )
                    // The chip shows only while the map is shown and someone is focused.
                    if (focusedId != null) {
                        EveryoneChip(onClick = { focused = null })
                    }
                }
                // A plain spaced column: the rows sit inside the ScreenView scroll.
                Column(
                    verticalArrangement = Arrangement.spacedBy(t.space.s2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    face.rows.forEach { row ->
                        val selected = focusedId == row.personId
                        TrackerRowView(
                            row,
                            selected = selected,
                            // nextFocus decides the new focus for a tap on this row.
                            onClick = { focused = TrackerText.nextFocus(focusedId, row) },
                        )
                    }
                }
            }
        }
        // The share row follows offersShare alone and shows in every face, including loading and
        // error.
        if (offersShare) {
            DisclosureRow(
                label = "Share your location",
                subtitle = "Share where you are with this home.",
                onClick = { model.openedShare(); onShare() },
            )
        }
    }
}

/**
 * The map slot of the household map: the live map, or the server-rendered picture once the
 * [remember]ed state has switched its source. The choice is kept per household.
 */
@Composable
private fun TrackerMapSlot(
    householdId: String,
    rows: List<TrackerRow>,
    api: LocationSharingApi,
    focusedId: String?,
    onPersonTap: (String) -> Unit,
    onClear: () -> Unit,
) {
    // Starts over when the household changes.
    val selection = remember(householdId) { mutableStateOf(TrackerMapState()) }
    when (selection.value.source) {
        TrackerMapSource.LIVE -> {
            // Keyed on the state holder, which is replaced only with the household, so the map
            // gets the same callback across recompositions. It reads selection.value when called,
            // so it never acts on a stale value.
            val onTileEvent = remember(selection) {
                { event: TrackerMapEvent -> selection.value = selection.value.after(event) }
            }
            TrackerLiveMap(rows, focusedId, onPersonTap, onClear, onTileEvent)
        }
        // Nothing in the picture branch writes to the selection, so once the slot has switched to
        // the picture it stays there until the household id changes.
        TrackerMapSource.PICTURE -> TrackerServerPicture(householdId, rows, api, focusedId)
    }
}

/**
 * The fallback rendering: a server-rendered map picture, reloaded when the rows or the focus
 * change. A failed render shows one quiet line, and the row list below carries the same
 * information.
 */
@Composable
private fun TrackerServerPicture(
    householdId: String,
    rows: List<TrackerRow>,
    api: LocationSharingApi,
    focusedId: String?,
) {
    val t = LocalTheme.current
    val density = LocalDensity.current.density
    val shape = RoundedCornerShape(t.radius.inner.dp)
    val state = remember { mutableStateOf<TrackerPicture>(TrackerPicture.Loading) }
    LaunchedEffect(rows, focusedId) {
        // Loading is set first so a previous picture never stays up while another person's or
        // another set of rows is being fetched.
        state.value = TrackerPicture.Loading
        state.value = try {
            // Whole density steps clamped to 1 through 3. For example, 2.75 gives 2, 0.75 gives 1
            // and 4.0 gives 3.
            val scale = density.toInt().coerceIn(1, 3)
            val bytes = api.trackerMap(
                householdId = householdId,
                width = 600,
                height = 360,
                scale = scale,
                scheme = "dark",
                person = focusedId,
            )
            // A body that does not decode shows the quiet line instead.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap != null) {
                TrackerPicture.Shown(bitmap.asImageBitmap())
            } else {
                TrackerPicture.Unavailable("The map is not available right now. The places are listed below.")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restart caused by new rows or focus ends the old
            // request without writing a failure over the newer Loading state.
            throw e
        } catch (e: Exception) {
            // Every other failure becomes whatever picture state pictureFailure returns.
            TrackerText.pictureFailure(e)
        }
    }
    // The 600 by 360 ratio matches the requested picture size, so the Crop scaling trims nothing
    // from an image of that size.
    val frame = Modifier
        .fillMaxWidth()
        .aspectRatio(600f / 360f)
        .clip(shape)
        .border(1.dp, t.line, shape)
    when (val shown = state.value) {
        TrackerPicture.Loading -> Box(
            frame.background(t.raised),
            contentAlignment = Alignment.Center,
        ) { Text("Loading the map", color = t.text3, style = typeStyle(TypeStep.CAPTION)) }
        // Hidden draws nothing, not even the frame.
        TrackerPicture.Hidden -> Unit
        is TrackerPicture.Unavailable -> Text(shown.message, color = t.text3, style = typeStyle(TypeStep.CAPTION))
        is TrackerPicture.Shown -> Image(
            bitmap = shown.image,
            contentDescription = null, // one labelled element
            modifier = frame.clearAndSetSemantics { contentDescription = "Locations" },
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * A compact "Everyone" chip above the map that clears the focus.
 */
@Composable
private fun EveryoneChip(onClick: () -> Unit) {
    val t = LocalTheme.current
    // A 50 percent corner radius rounds the ends into a pill at any size.
    val pill = RoundedCornerShape(50)
    Box(
        modifier = Modifier
            .sizeIn(minWidth = t.hitMin.dp, minHeight = t.hitMin.dp)
            .clip(pill)
            .background(t.chipFill, pill)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = t.space.s3.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("Everyone", color = t.accentText, style = typeStyle(TypeStep.LABEL))
    }
}

/**
 * One member row: disc · name over the one-line freshness · pin glyph. A row the map can focus
 * is tappable, reports its selected state, and shows a thicker accent border while selected.
 */
@Composable
private fun TrackerRowView(row: TrackerRow, selected: Boolean, onClick: () -> Unit) {
    val t = LocalTheme.current
    val shape = RoundedCornerShape(t.radius.inner.dp)
    // Only focusable rows get the click and the selected state.
    val focusable = TrackerText.isFocusable(row)
    // Rows that are not focusable get neither the click nor the selected semantics, so assistive
    // tools do not announce an action for them.
    val interact = if (focusable) Modifier
        .clip(shape)
        .clickable(onClickLabel = "Shows this person on the map", role = Role.Button, onClick = onClick)
        .semantics { this.selected = selected }
    else Modifier
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .background(t.raised, shape)
            .border(if (selected) 2.dp else 1.dp, if (selected) t.accent else t.line, shape)
            .then(interact)
            .padding(t.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(t.space.s3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Disc(name = row.name, size = DiscSize.REGULAR)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(t.space.s1.dp),
        ) {
            Text(row.name, color = t.text, style = typeStyle(TypeStep.TITLE))
            Text(TrackerText.line(row), color = t.text3, style = typeStyle(TypeStep.CAPTION))
        }
        if (focusable) {
            // The pin marks exactly the rows that respond to a tap.
            GlyphIcon(Glyph.PIN, size = GlyphSize.SMALL, tint = t.accent)
        }
    }
}
