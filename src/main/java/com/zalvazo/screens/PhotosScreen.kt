/*
 * Renders a photo-backup settings screen from a view model's state flows, along with two layout
 * helpers that the screen uses. PhotosScreen collects the phase, grant, folder list, toggle and
 * note flows and asks the model to load once. It then shows an error, a spinner or the settings
 * body, depending on the phase. In the settings body, the grant chooses which panel and
 * widen-grant button appear, each switch sends its negated value back to the model, and the start
 * button calls the model and then navigates. LinkRow and WarningPanel hold no state and take their
 * spacing, colours and corner radii from the current theme.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.KeyValueRow
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.SwitchRow
import com.zalvazo.components.WarningIcon
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.photos.LibraryGrant
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/**
 * Photo backup settings: what the system shares with the app, which folders
 * and media are backed up, and the conditions under which transfers run.
 */
@Composable
fun PhotosScreen(
    model: PhotosViewModel,
    assistantName: String,
    onOpenAlbums: () -> Unit,
    onOpenRun: () -> Unit,
) {
    val p = localTheme.current
    // This scope is tied to the composition, so any coroutine launched from a button or switch
    // below is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each collectAsState subscribes to its flow and recomposes the screen when a new value
    // arrives, so every branch below reads the latest state.
    val phase by model.phase.collectAsState()
    val grant by model.grant.collectAsState()
    val albums by model.albums.collectAsState()
    val includeVideo by model.includeVideo.collectAsState()
    val wifiOnly by model.wifiOnly.collectAsState()
    val chargingOnly by model.chargingOnly.collectAsState()
    val note by model.note.collectAsState()

    // The Unit key makes load run once when the screen enters composition, not on each
    // recomposition. It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { model.load() }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(p.space.s3.dp)) {
            Text("Back up your photos", style = typeStyle(TypeStep.DISPLAY), color = p.text)

            // Binding phase to a local val lets the Error branch smart-cast and read message,
            // which the delegated property itself does not allow.
            when (val current = phase) {
                is PhotosPhase.Error -> Box(modifier = Modifier.testTag("backupSettings.error")) {
                    ErrorSummary(listOf(current.message))
                }
                is PhotosPhase.Loading -> CircularProgressIndicator(
                    modifier = Modifier.testTag("backupSettings.loading"),
                )
                is PhotosPhase.Ready -> {
                    // FULL shows only an informational note. LIMITED and NONE each show a warning
                    // and the same widen-grant button, because in both cases some of the library
                    // is not visible.
                    when (grant) {
                        LibraryGrant.FULL -> NotePanel(
                            "This phone is sharing its whole library",
                            AssistantCopy.render(
                                "Everything on this phone is visible to {assistant}. " +
                                    "What belongs in the family library is still your choice.",
                                assistantName,
                            ),
                        )
                        LibraryGrant.LIMITED -> {
                            WarningPanel(
                                "This phone is sharing part of its library",
                                AssistantCopy.render(
                                    "The rest is outside what the system hands over. {assistant} cannot " +
                                        "list or count it, so this is not a complete backup.",
                                    assistantName,
                                ),
                            )
                            // Asks for a wider library grant.
                            PrimaryButton(
                                AssistantCopy.render(
                                    "Let {assistant} see all the photos",
                                    assistantName,
                                ),
                            ) {
                                // Nothing is read back from widenGrant here, so any change in
                                // access reaches the screen only through the grant flow, which
                                // recomposes this when.
                                scope.launch { model.widenGrant() }
                            }
                        }
                        LibraryGrant.NONE -> {
                            WarningPanel(
                                "This phone has not shared its library",
                                "Nothing can be backed up until the system hands something over.",
                            )
                            PrimaryButton(
                                AssistantCopy.render(
                                    "Let {assistant} see all the photos",
                                    assistantName,
                                ),
                            ) {
                                scope.launch { model.widenGrant() }
                            }
                        }
                    }

                    Text(
                        AssistantCopy.render(
                            "{assistant} can only see what the system hands it, " +
                                "and it cannot widen that itself.",
                            assistantName,
                        ),
                        style = typeStyle(TypeStep.CAPTION),
                        color = p.text3,
                    )

                    // canWrite is a plain call rather than a collected flow, so it is evaluated
                    // again only when something else causes a recomposition.
                    if (!model.canWrite()) {
                        NotePanel(
                            "Adding photographs is not yours to do here",
                            "Putting a photograph into this household's library belongs to " +
                                "whoever manages it. You can see this screen and not send from it.",
                        )
                    }

                    // The help text counts folders at composition time; for example, 3 chosen out
                    // of 12 folders on the phone reads "photos from 3 of 12 folders on this
                    // phone". Tapping the row hands control to the caller's onOpenAlbums.
                    LinkRow(
                        title = AssistantCopy.render(
                            "Folders {assistant} backs up",
                            assistantName,
                        ),
                        help = "photos from ${model.chosenAlbums().size} of ${albums.size} folders on this phone",
                        onClick = onOpenAlbums,
                    )

                    // The ready test tag wraps only this section label, so the tag is present
                    // exactly when the Ready branch is drawn.
                    Box(modifier = Modifier.testTag("backupSettings.ready")) {
                        SectionLabel("What gets backed up")
                    }
                    // Photos is fixed on and disabled with an empty callback, so this switch
                    // cannot turn photo backup off.
                    SwitchRow(
                        title = "Photos",
                        help = "Originals kept byte for byte. Nothing is re-compressed on the way in.",
                        checked = true,
                        disabled = true,
                    ) {}
                    // The switch sends the negation of the last collected value; for example, if
                    // includeVideo is true, a tap launches setIncludeVideo(false). This call runs
                    // in the composition scope, unlike the two switches below.
                    SwitchRow(
                        title = "Videos",
                        help = "A tenth of the items and most of the weight.",
                        checked = includeVideo,
                    ) { scope.launch { model.setIncludeVideo(!includeVideo) } }

                    // Wi-Fi and charging changes are called directly on the click, with no
                    // coroutine, and likewise send the negated collected value.
                    SwitchRow(
                        title = "Wi-Fi only",
                        help = "Nothing leaves on cellular data.",
                        checked = wifiOnly,
                    ) { model.setWifiOnly(!wifiOnly) }
                    SwitchRow(
                        title = "Only while charging",
                        help = "Kinder to the battery, slower to catch up.",
                        checked = chargingOnly,
                    ) { model.setChargingOnly(!chargingOnly) }

                    SectionLabel("Where it goes")
                    KeyValueRow(
                        label = "Your box, first",
                        value = "On your own hardware, in the house.",
                    )
                    KeyValueRow(
                        label = "Then offsite",
                        value = "To the operator's storage.",
                    )

                    // Starting requires write permission and any grant other than NONE, so a
                    // LIMITED grant can still start a partial backup.
                    if (model.canWrite() && grant != LibraryGrant.NONE) {
                        PrimaryButton("Start backing up") {
                            // start is called synchronously before onOpenRun, so the model has
                            // been told to start by the time the caller navigates to the run
                            // screen.
                            model.start()
                            onOpenRun()
                        }
                    }

                    // The note panel appears last and only when the note string is non-empty.
                    if (note.isNotEmpty()) NotePanel("Back up your photos", note)
                }
            }
        }
    }
}

/**
 * A full-width tappable row with a title, a caption and a trailing chevron. Its minimum height
 * comes from the theme's hit size, and clickable comes before padding so the padded area is
 * tappable too.
 */
@Composable
fun LinkRow(title: String, help: String, onClick: () -> Unit) {
    val p = localTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = p.hitMin.dp)
            .background(p.raised, RoundedCornerShape(p.radius.inner.dp))
            .border(1.dp, p.line, RoundedCornerShape(p.radius.inner.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = p.space.s3.dp, vertical = p.space.s2.dp),
        horizontalArrangement = Arrangement.spacedBy(p.space.s3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take all remaining width, which pushes the chevron to
        // the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(p.space.s1.dp),
        ) {
            Text(title, style = typeStyle(TypeStep.BODY), color = p.text)
            Text(help, style = typeStyle(TypeStep.CAPTION), color = p.text3)
        }
        ChevronIcon()
    }
}

/**
 * A bordered panel with an icon and text, using the theme's danger colour for its 1.5dp border and
 * title. Top alignment keeps the icon level with the title when the message wraps onto several
 * lines.
 */
@Composable
fun WarningPanel(title: String, message: String) {
    val p = localTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.raised, RoundedCornerShape(p.radius.inner.dp))
            .border(1.5.dp, p.danger, RoundedCornerShape(p.radius.inner.dp))
            .padding(p.space.s4.dp),
        horizontalArrangement = Arrangement.spacedBy(p.space.s3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        WarningIcon()
        Column(verticalArrangement = Arrangement.spacedBy(p.space.s2.dp)) {
            Text(title, style = typeStyle(TypeStep.BODY), color = p.danger)
            Text(message, style = typeStyle(TypeStep.BODY_SM), color = p.text2)
        }
    }
}
