/*
 * Shows a single library photograph, letting the user remove this phone's copy or delete it from
 * the household library. On entry, a LaunchedEffect asks PhotosViewModel for the full asset and
 * its original image bytes; the bytes are decoded into a bitmap and drawn whole inside a fixed 4:3
 * frame. A failed fetch instead sets detailState, and that message replaces the whole body.
 * Library deletion takes two clicks: the first only sets confirming, and the second is a typed
 * DangerButton that goes through the rememberTypedDelete gate. onDeleted fires only when
 * deleteFromLibrary reports the photo removed.
 */
package com.zalvazo.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ChipTone
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.KeyValueRow
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.StateChip
import com.zalvazo.net.LibraryAsset
import com.zalvazo.photos.ReadMark
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * One photograph, on its own, shown whole without cropping.
 *
 * Two removals are on this screen: removing the copy off this phone, and deleting the
 * photograph from the library. The library deletion button is drawn only when
 * [PhotosViewModel.canDelete] is true; otherwise a note explains why it is missing.
 */
@Composable
fun PhotoDetailScreen(
    model: PhotosViewModel,
    asset: LibraryAsset,
    readerName: String?,
    onDeleted: () -> Unit,
) {
    val c = LocalTheme.current
    val scope = rememberCoroutineScope()
    // collectAsState makes the warning text and the closing note recompose whenever these model
    // values change.
    val householdName by model.householdName.collectAsState()
    val note by model.note.collectAsState()

    // Like the state below, these two are keyed to asset.id, so an open confirmation or a busy
    // flag does not carry over if another asset is shown.
    var confirming by remember(asset.id) { mutableStateOf(false) }
    // While true, both danger buttons are disabled, so a second removal cannot start while one is
    // still running.
    var working by remember(asset.id) { mutableStateOf(false) }
    // The full asset and its original image are fetched again whenever the shown asset changes.
    var detail by remember(asset.id) { mutableStateOf(asset) }
    // Holds the failure message from readAsset; once it is non-null, the Column shows only the
    // error summary.
    var detailState by remember(asset.id) { mutableStateOf<String?>(null) }
    var bytes by remember(asset.id) { mutableStateOf<ByteArray?>(null) }
    // Set only after readAsset succeeds and the image fetch returns, so the "did not load" caption
    // never shows while loading is still underway.
    var settled by remember(asset.id) { mutableStateOf(false) }
    // Recomputed on every recomposition from the current detail; null means this phone keeps no
    // entry for the photo, which selects the explanatory note over the remove button.
    val entry = model.ledgerEntry(detail)

    // The effect is cancelled and restarted when asset.id changes. detail is replaced before the
    // image is fetched, so the header and file facts can update first.
    LaunchedEffect(asset.id) {
        model
            .readAsset(asset.id)
            .onSuccess {
                detail = it
                // The "original" variant is requested so the photo is shown as stored rather than
                // as a smaller copy.
                bytes = model.image(it, "original")
                settled = true
            }
            .onFailure { detailState = it.message }
    }

    // Clears the model's note when this screen leaves composition.
    DisposableEffect(Unit) { onDispose { model.clearNote() } }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s3.dp)) {
            // The early return skips everything below, so no buttons act on an asset whose read
            // failed.
            detailState?.let {
                ErrorSummary(listOf(it))
                return@Column
            }

            // The header is the capture date.
            Text(photoCaptured(detail.capturedAt), style = typeStyle(TypeStep.DISPLAY_SM), color = c.text)

            // The frame reserves its 4:3 space with a gradient background while bytes are still
            // null.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f)
                    .clip(RoundedCornerShape(c.radius.card.dp))
                    .background(Brush.linearGradient(listOf(c.line, c.raised)))
                    .border(1.dp, c.line, RoundedCornerShape(c.radius.card.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The decode is remembered per bytes, so it runs once per load rather than on
                // every recomposition. decodeByteArray yields null for data it cannot decode,
                // which falls through to the settled caption.
                val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                val shown = bitmap
                if (shown != null) {
                    // ContentScale.Fit keeps the entire picture visible and letterboxes it in the
                    // frame rather than cropping.
                    Image(
                        bitmap = shown.asImageBitmap(),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(4f / 3f),
                    )
                } else if (settled) {
                    Text(
                        "That picture did not load. It is still in the library.",
                        style = typeStyle(TypeStep.CAPTION),
                        color = c.text3,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(c.space.s3.dp),
                    )
                }
            }

            SectionLabel("Where it stands")
            StateRow("Stored", "On your box.", "Stored", ChipTone.SAFE)
            // The read row's wording, chip and tone all come from ReadMark for the current detail,
            // with readerName passed in for the wording.
            val readMark = ReadMark.of(detail)
            StateRow("Read", readMark.detail(readerName), readMark.chip, readMark.tone)
            SectionLabel("The file")
            KeyValueRow(detail.mimeType, "${byteText(detail.byteSize)} · kept exactly as the camera wrote it")

            SectionLabel("Two different things")
            // While confirming, only the warning and its two choices are drawn, which hides the
            // local-removal controls and the first delete button.
            if (confirming) {
                // The consequence is stated before the confirming button.
                WarningPanel(
                    "Delete for the whole household?",
                    "This removes it from the box and from the offsite copy, for everyone in " +
                        "${householdName.ifEmpty { "Back up your photos" }}. It sits in the " +
                        "trash for a while and is then gone for good.",
                )
                // typed = true makes this click pass through the typed-delete gate before the
                // lambda below runs.
                DangerButton("Yes, delete it for everyone", enabled = !working, typed = true) {
                    working = true
                    scope.launch {
                        // working is cleared and the confirmation closed whatever the result. A
                        // false result leaves the user on this screen, back in the normal view.
                        val removed = model.deleteFromLibrary(detail)
                        working = false
                        confirming = false
                        if (removed) onDeleted()
                    }
                }
                QuietButton("Keep it in the library") { confirming = false }
            } else {
                if (entry != null) {
                    // When entry exists but onThisDevice is false, the button is still drawn, but
                    // disabled.
                    DangerButton("Remove from this phone", enabled = !working && entry.onThisDevice) {
                        working = true
                        scope.launch {
                            model.removeFromDevice(entry)
                            working = false
                        }
                    }
                    Text(
                        // Says how much space removing the local copy frees.
                        "Frees ${byteText(detail.byteSize)} here. The photo stays in the library " +
                            "and on your box, and this phone stops holding a copy.",
                        style = typeStyle(TypeStep.CAPTION),
                        color = c.text3,
                        modifier = Modifier.padding(bottom = c.space.s3.dp),
                    )
                } else {
                    NotePanel(
                        "This phone does not hold this photograph",
                        "It reached the library from another device, so there is nothing on this " +
                            "phone to remove. Deleting it from the library is still possible here.",
                    )
                }
                // canDelete is asked on every recomposition, which decides between the delete
                // button and the note explaining why it is absent.
                if (model.canDelete()) {
                    // This first step deletes nothing; it only switches the screen into the
                    // confirmation above.
                    DangerButton("Delete from the library") { confirming = true }
                    Text(
                        "Removes it for everyone in the household, from the box and the offsite copy.",
                        style = typeStyle(TypeStep.CAPTION),
                        color = c.text3,
                    )
                } else {
                    NotePanel(
                        "Deleting from the library is not yours to do here",
                        "Removing a photograph for the whole household belongs to whoever manages " +
                            "it. Removing it from this phone is still yours.",
                    )
                }
            }

            // Any non-empty note from the model is shown last, whichever branch was drawn.
            if (note.isNotEmpty()) NotePanel("Two different things", note)
        }
    }
}

/**
 * Draws one status line: label and detail stacked on the left, and a StateChip with the pill text
 * on the right.
 */
@Composable
private fun StateRow(label: String, detail: String, pill: String, tone: ChipTone) {
    val c = LocalTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.raised, RoundedCornerShape(c.radius.inner.dp))
            .border(1.dp, c.line, RoundedCornerShape(c.radius.inner.dp))
            .padding(c.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(c.space.s3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the chip leaves, so long detail text
        // wraps instead of pushing the chip off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(c.space.s1.dp)) {
            Text(label, style = typeStyle(TypeStep.BODY), color = c.text)
            Text(detail, style = typeStyle(TypeStep.CAPTION), color = c.text3)
        }
        StateChip(pill, tone)
    }
}

/** A full-width bordered button with accent-coloured text. */
@Composable
fun QuietButton(
    title: String,
    enabled: Boolean = true,
    tag: String? = null,
    onClick: () -> Unit,
) {
    val c = LocalTheme.current
    // Declared as var so the semantics override can be added only when a tag is given.
    var modifier = Modifier
        .fillMaxWidth()
        .sizeIn(minHeight = c.hitMin.dp)
        .background(c.raised, RoundedCornerShape(c.radius.inner.dp))
        .border(1.dp, c.line, RoundedCornerShape(c.radius.inner.dp))
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    // With a tag, screen readers announce the tag instead of the visible title.
    if (tag != null) modifier = modifier.semantics { contentDescription = tag }
    // Padding is applied after clickable, so the padded area lies inside the clickable area and
    // the whole button responds to a press.
    Text(
        title,
        style = typeStyle(TypeStep.TITLE),
        color = c.accentText,
        textAlign = TextAlign.Center,
        modifier = modifier.padding(c.space.s3.dp),
    )
}

/**
 * A full-width button in the danger colour. When [typed] is set, the click goes through the
 * typed-delete confirmation before [onClick] runs.
 */
@Composable
fun DangerButton(
    title: String,
    enabled: Boolean = true,
    typed: Boolean = false,
    onClick: () -> Unit,
) {
    val c = LocalTheme.current
    // The gate is remembered even when typed is false, so composition calls stay the same
    // whichever mode a caller picks.
    val gate = rememberTypedDelete()
    Text(
        title,
        style = typeStyle(TypeStep.TITLE),
        color = c.danger,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = c.hitMin.dp)
            .background(c.raised, RoundedCornerShape(c.radius.inner.dp))
            .border(1.5.dp, c.danger, RoundedCornerShape(c.radius.inner.dp))
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = if (typed) ({ gate(title, onClick) }) else onClick,
            )
            .padding(c.space.s3.dp),
    )
}
