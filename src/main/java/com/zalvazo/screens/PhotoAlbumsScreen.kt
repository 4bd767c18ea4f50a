/*
 * Renders a screen showing how much of the phone's photo library the app may read, offering to
 * widen a partial grant, and listing visible albums with a switch each. PhotoAlbumsScreen collects
 * grant, albums and note from PhotosViewModel as Compose state, so any new value from those flows
 * recomposes the screen. Taps launch widenGrant or toggleAlbum in coroutines, and the view model's
 * flows carry the outcome back. AlbumRow draws one album and reports taps only through onToggle,
 * leaving every state change to the caller.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.zalvazo.components.BigStat
import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.SwitchTrack
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.generated.Copy
import com.zalvazo.photos.AlbumSource
import com.zalvazo.photos.LibraryAlbum
import com.zalvazo.photos.LibraryGrant
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/**
 * Lists the photo folders visible to this phone and whether each one joins the family library.
 */
@Composable
public fun PhotoAlbumsScreen(model: PhotosViewModel, assistantName: String?) {
    val colors = localTheme.current
    // The scope is bound to this composition, so leaving the screen cancels any widenGrant or
    // toggleAlbum call still running.
    val scope = rememberCoroutineScope()
    // Each collectAsState subscribes to a view-model flow, and a new emitted value recomposes
    // whatever reads it here.
    val grant by model.grant.collectAsState()
    val albums by model.albums.collectAsState()
    val note by model.note.collectAsState()

    ScreenView {
        Column(
            verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
        ) {
            Text(
                text = "Folders",
                color = colors.text,
                style = typeStyle(TypeStep.DISPLAY),
            )
            Text(
                text = "What reaches the family library",
                color = colors.text3,
                style = typeStyle(TypeStep.BODY_SM),
            )

            // Every grant value other than FULL gets the partial-sharing title, not just one
            // specific partial value.
            NotePanel(
                title = if (grant == LibraryGrant.FULL) {
                    "This phone is sharing its whole library"
                } else {
                    "This phone is sharing part of its library"
                },
                body = AssistantCopy.render(
                    "{assistant} can only see what the system hands it, and it cannot widen that itself.",
                    assistantName,
                ),
            )

            // The widen button exists only while the grant is short of FULL, so it disappears once
            // model.grant emits FULL.
            if (grant != LibraryGrant.FULL) {
                val label = AssistantCopy.render("Let {assistant} see all the photos", assistantName)
                PrimaryButton(label, onClick = { scope.launch { model.widenGrant() } })
            }

            // An empty album list is treated as the partial-grant case, because such a grant hands
            // over photos without their folders.
            if (albums.isEmpty()) {
                EmptyState(
                    title = "No folders to choose from",
                    body = "A partial grant hands over photos without their folders. " +
                        "Select more photos to widen it.",
                )
            } else {
                // chosenCount, chosenAlbums and notChosenCount are plain calls, not collected
                // state, so they are re-read only when a collected flow triggers recomposition.
                // With 3 chosen of 8 albums the caption reads "photos from 3 of 8 folders on this
                // phone".
                BigStat(
                    value = model.chosenCount().toString(),
                    caption = "photos from {chosen} of {visible} folders on this phone"
                        .replace("{chosen}", model.chosenAlbums().size.toString())
                        .replace("{visible}", albums.size.toString()),
                )
                // The extra line is skipped when nothing is left unpicked; its count comes from a
                // second call to notChosenCount.
                if (model.notChosenCount() > 0) {
                    val moreText = ("{count} more are visible and staying on the phone, " +
                        "because you did not pick them.")
                        .replace("{count}", model.notChosenCount().toString())
                    Text(
                        text = moreText,
                        color = colors.text2,
                        style = typeStyle(TypeStep.CAPTION),
                    )
                }

                SectionLabel(AssistantCopy.render("Folders {assistant} can see", assistantName))
                Text(
                    text = "The system decides what this app may read. " +
                        "You decide what belongs in the family library.",
                    color = colors.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
                // Each row's lambda captures its own album.id, so a tap toggles exactly that
                // album.
                for (album in albums) {
                    AlbumRow(
                        album = album,
                        assistantName = assistantName,
                        onToggle = { scope.launch { model.toggleAlbum(album.id) } },
                    )
                }
            }

            // An empty note means nothing to report, so the panel is hidden rather than shown
            // blank.
            if (note.isNotEmpty()) {
                NotePanel(title = "Folders", body = note)
            }
        }
    }
}

@Composable
public fun AlbumRow(album: LibraryAlbum, assistantName: String?, onToggle: () -> Unit) {
    val colors = localTheme.current

    // Locked albums get the ground colour instead of raised, marking them as not toggleable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (album.isLocked) colors.ground else colors.raised,
                RoundedCornerShape(colors.radius.inner.dp),
            )
            .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp)),
    ) {
        // With clickable disabled for locked albums, onToggle never fires for them. sizeIn keeps
        // each row at least the theme's minimum hit height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = colors.hitMin.dp)
                .clickable(enabled = !album.isLocked, onClick = onToggle)
                .padding(horizontal = colors.space.s3.dp, vertical = colors.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
            ) {
                // The folder path line appears only when the source is AlbumSource.Folder; other
                // sources show just the name and count.
                Text(
                    text = album.name,
                    color = colors.text,
                    style = typeStyle(TypeStep.BODY),
                )
                (album.source as? AlbumSource.Folder)?.let { folder ->
                    Text(
                        text = folder.path,
                        color = colors.text3,
                        style = typeStyle(TypeStep.CAPTION).copy(
                            fontFamily = FontFamily.Monospace,
                        ),
                    )
                }
                Text(
                    text = Copy.Photos.albumCount(album.count),
                    color = colors.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
            }
            // The switch only displays album.isOn; taps are handled by the row's clickable, so the
            // switch and the row stay disabled together.
            SwitchTrack(checked = album.isOn, disabled = album.isLocked)
        }

        // An off reason is shown only for an album that is off and carries one. It is rendered
        // with the assistant name, like the screen's other assistant wording.
        if (!album.isOn && album.offReason != null) {
            Text(
                text = AssistantCopy.render(album.offReason, assistantName),
                modifier = Modifier.padding(horizontal = colors.space.s3.dp, vertical = colors.space.s2.dp),
                color = colors.text2,
                style = typeStyle(TypeStep.CAPTION),
            )
        }
    }
}
