/*
 * Renders the backup tab for one household. BackupScreen builds a ledger store and a
 * BackupViewModel, collects the model's four state flows, and starts a load once for each model it
 * builds. While loading it shows a spinner, and on error an empty state with the message.
 * Otherwise it draws the destination section, the sent counts, the list of unbuilt pieces and a
 * settings link. Destination and Sent get their wording from functions called on BackupViewModel
 * itself, and a null result from those functions hides a line.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvazo.components.CheckIcon
import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.StorageSettings
import com.zalvazo.photos.AssetLedgerStore
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * The backups tab: the view of where a household's things are kept.
 *
 * The destination comes from the household's storage settings, and the
 * counts come from this device's own asset ledger.
 *
 * The usage and offsite-copy view is listed under "Not built yet".
 */
@Composable
fun BackupScreen(
    household: Household,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    onOpenStorage: () -> Unit,
    onOpenTransfer: () -> Unit,
    onOpenPreferences: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered against the context, so the ledger store is built again only when the context
    // changes, not on each recomposition.
    val ledger = remember(context) { AssetLedgerStore(context) }
    // Rebuilt when any of the four keys changes, and a new model in turn restarts the
    // LaunchedEffect below, so the screen reloads for a different household or api.
    val model = remember(household, api, ledger, store) {
        BackupViewModel(household, api, ledger, store)
    }
    // Each collectAsState subscribes to a flow on the model, and any new value recomposes the
    // screen.
    val state by model.state.collectAsState()
    val storage by model.storage.collectAsState()
    val counts by model.counts.collectAsState()
    // When true, Destination swaps the summary for an explanation and hides the storage-settings
    // link.
    val destinationRefused by model.destinationRefused.collectAsState()

    // Keyed on the model, so load runs on first composition and again whenever a new model is
    // built, not on every recomposition.
    LaunchedEffect(model) { model.load() }

    ScreenView {
        Text(
            "Backup",
            color = LocalTheme.current.text,
            style = typeStyle(TypeStep.DISPLAY),
        )
        Text(
            "Where this household's things are kept, and what this device has put there.",
            color = LocalTheme.current.text2,
            style = typeStyle(TypeStep.BODY_SM),
        )

        // Empty and Populated draw the same sections. Sent checks the zero case itself through
        // counts.total.
        when (val s = state) {
            BackupState.Loading -> CircularProgressIndicator(color = LocalTheme.current.accent)
            is BackupState.Error -> EmptyState("That did not load.", s.message)
            BackupState.Empty, BackupState.Populated -> {
                Destination(storage, destinationRefused, onOpenStorage)
                Sent(counts, onOpenTransfer)
                NotBuilt()
                BackupLink("Backup settings", onOpenPreferences)
            }
        }
    }
}

@Composable
private fun Destination(
    storage: StorageSettings?,
    refused: Boolean,
    onOpenStorage: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s2.dp)) {
        SectionLabel("Where the bytes go")
        // Refused means the destination settings could not be read from this device, so the text
        // points the reader to the sent counts below.
        if (refused) {
            Text(
                "Where the bytes go can be read only by whoever manages this household's storage. What this device has sent is below.",
                color = LocalTheme.current.text2,
                style = typeStyle(TypeStep.BODY),
            )
        } else {
            // Both storage and the summary can be null, and a null summary leaves the section with
            // only its label.
            BackupViewModel.destination(storage)?.let { summary ->
                Text(summary, color = LocalTheme.current.text, style = typeStyle(TypeStep.BODY))
            }
        }
        // Runs whether or not the destination was refused, so a verification time can still show.
        // An empty result hides the caption entirely.
        val verified = renderVerifiedAt(storage?.verifiedAt)
        if (verified.isNotEmpty()) {
            Text(
                "Verified {when}.".replace("{when}", verified),
                color = LocalTheme.current.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
        }
        // The link is left out when refused, since the settings behind it could not be read here.
        if (!refused) {
            BackupLink("Storage settings", onOpenStorage, step = TypeStep.CAPTION)
        }
    }
}

@Composable
private fun Sent(counts: DeviceCounts, onOpenTransfer: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s2.dp)) {
        SectionLabel("What this device has sent")

        // A zero total replaces all three count lines with one empty state. The note and the run
        // link below still show.
        if (counts.total == 0) {
            EmptyState(
                "This device has not sent anything yet.",
                "Start a backup from the photo screen.",
            )
        } else {
            // Takes the count, a singular sentence and a template with a {count} placeholder. A
            // null result drops the row, as it does for the waiting and failed lines.
            BackupViewModel.line(
                counts.stored,
                "One photograph confirmed on the box.",
                "{count} confirmed on the box.",
            )?.let { line ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            LocalTheme.current.raised,
                            RoundedCornerShape(LocalTheme.current.radius.inner.dp),
                        )
                        .padding(LocalTheme.current.space.s3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s2.dp),
                ) {
                    // The safe tint marks stored items as confirmed, which sets this row apart
                    // from the plain waiting text.
                    CheckIcon(tint = LocalTheme.current.safe)
                    Text(line, color = LocalTheme.current.text, style = typeStyle(TypeStep.BODY))
                }
            }

            BackupViewModel.line(
                counts.waiting,
                "One waiting to go.",
                "{count} waiting to go.",
            )?.let { line ->
                Text(line, color = LocalTheme.current.text2, style = typeStyle(TypeStep.BODY))
            }

            // Failed items go in a warning panel, and its second line says the failed items are
            // offered again on the next run.
            BackupViewModel.line(
                counts.failed,
                "One stopped before the box confirmed it.",
                "{count} stopped before the box confirmed them.",
            )?.let { line ->
                WarningPanel(
                    line,
                    "Nothing was lost and nothing changed in the library. The next run offers them again.",
                )
            }
        }

        // Shown in every state, because the counts come only from this device's ledger.
        NotePanel(
            "This is this device's own count",
            "Other phones keep their own counts, and this screen cannot see them.",
        )

        // Only navigates through onOpenTransfer. The caption below says uploads run only while the
        // transfer screen is open.
        BackupLink("Run a backup now", onOpenTransfer)
        Text(
            "Opens the transfer screen. This build uploads while that screen is open.",
            color = LocalTheme.current.text3,
            style = typeStyle(TypeStep.CAPTION),
        )
    }
}

@Composable
private fun NotBuilt() {
    Column(verticalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s2.dp)) {
        SectionLabel("Not built yet")
        // Each pair in UNBUILT is split into title and detail, and each pair gets its own tightly
        // spaced column.
        UNBUILT.forEach { (title, detail) ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s1.dp),
            ) {
                Text(title, color = LocalTheme.current.text2, style = typeStyle(TypeStep.BODY))
                Text(detail, color = LocalTheme.current.text3, style = typeStyle(TypeStep.CAPTION))
            }
        }
        Text(
            "Under construction. Drawn from the design, with nothing behind it yet.",
            color = LocalTheme.current.text3,
            style = typeStyle(TypeStep.CAPTION),
        )
    }
}

/** A tappable line of accent text. */
@Composable
fun BackupLink(title: String, onClick: () -> Unit, step: TypeStep = TypeStep.BODY) {
    // The clickable comes before the padding, so the vertical padding is part of the tap area. The
    // sizeIn keeps that area at least the theme's hitMin high.
    Text(
        title,
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = LocalTheme.current.hitMin.dp)
            .clickable(onClick = onClick)
            .padding(vertical = LocalTheme.current.space.s2.dp),
        color = LocalTheme.current.accentText,
        style = typeStyle(step).copy(fontWeight = FontWeight.SemiBold),
    )
}

// Title and detail of each piece listed under "Not built yet".
private val UNBUILT = listOf(
    "How full the box is" to "How much is stored or free is not read from the provider yet.",
    "Offsite copy" to "Set as a rule on the bucket at the provider. Nothing here reports when a copy ran.",
    "Understanding pass" to "Reading photographs for search is not built yet.",
)
