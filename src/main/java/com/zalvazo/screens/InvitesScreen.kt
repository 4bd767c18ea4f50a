/*
 * Shows one household's invitations and lets the user take back an open one after confirming.
 * InvitesScreen builds a view model, collects its state, failure and revoking flows, and loads
 * once the view model exists. The content drawn depends on the state. Tapping a row's button only
 * records that row in pendingRevoke, which opens a dialog. Confirming launches the view model's
 * revoke in the screen's coroutine scope. The top-level helpers turn an invite's state and fields
 * into the chip, expiry, reason and date text that each row shows.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ChipTone
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.components.StateChip
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.Invite
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

/**
 * The household's invitations: what each code was made for, whether it still
 * works, and a confirmed **Take back** for the ones that are still open.
 */
@Composable
fun InvitesScreen(household: Household, api: HouseholdsApi, store: ActiveHouseholdStore) {
    // Keyed on all three arguments, so a change to any of them builds a new view model, and the
    // LaunchedEffect keyed on it loads again.
    val viewModel = remember(household, api, store) { InvitesViewModel(household, api, store) }
    // Each collected value recomposes the screen when its flow emits. failure is an optional
    // message, and revoking is the id of the row whose take-back is in progress.
    val state by viewModel.state.collectAsState()
    val failure by viewModel.failure.collectAsState()
    val revoking by viewModel.revoking.collectAsState()
    // Coroutines launched from this scope are cancelled when the screen leaves composition, and
    // that includes a revoke still running.
    val scope = rememberCoroutineScope()
    // The row waiting for confirmation; null means no dialog. It is held with remember only, so it
    // does not outlive this composition.
    var pendingRevoke by remember { mutableStateOf<InviteRow?>(null) }

    LaunchedEffect(viewModel) {
        // Loaded each time the screen enters composition or the view model is rebuilt.
        viewModel.load()
    }

    // The row is captured by let, so the launched revoke still has it after pendingRevoke is
    // cleared. Every way out of the dialog sets pendingRevoke to null first, which closes the
    // dialog before or without revoking.
    pendingRevoke?.let { row ->
        AlertDialog(
            onDismissRequest = { pendingRevoke = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRevoke = null
                        scope.launch { viewModel.revoke(row) }
                    },
                ) { Text("Take it back") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRevoke = null }) { Text("Keep it") }
            },
            title = { Text("Take back this invitation?") },
            text = {
                Text(
                    "Anyone holding this code will no longer be able to join with it. " +
                        "This cannot be undone, but a new code can always be made.",
                )
            },
        )
    }

    // The header and content sit inside ScreenView. The dialog above is composed outside it.
    ScreenView {
        InvitesHeader(household = household)
        InvitesContent(
            state = state,
            failure = failure,
            revoking = revoking,
            onSelect = { pendingRevoke = it },
        )
    }
}

@Composable
private fun InvitesHeader(household: Household) {
    val c = LocalTheme.current
    Column(
        verticalArrangement = Arrangement.spacedBy(c.space.s2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Invitations", color = c.text, style = typeStyle(TypeStep.DISPLAY))
        Text(
            text = household.name,
            color = c.text2,
            style = typeStyle(TypeStep.BODY),
        )
    }
}

@Composable
private fun InvitesContent(
    state: InvitesState,
    failure: String?,
    revoking: String?,
    onSelect: (InviteRow) -> Unit,
) {
    val c = LocalTheme.current
    // Six states are handled. Only Populated shows the failure message, and Error shows its own
    // message in place of any list.
    when (state) {
        InvitesState.Loading -> CircularProgressIndicator(color = c.accent)
        InvitesState.Empty -> {
            EmptyState(
                title = "No invitations yet",
                body = "Every code this household makes will be listed here, with whether " +
                    "it still works.",
            )
            // The note about codes being readable once appears here and with the populated list.
            CodeOnceNote()
        }
        is InvitesState.Populated -> {
            // A failure is reported above the list, not in place of it.
            ErrorSummary(listOfNotNull(failure))
            CodeOnceNote()
            Column(
                verticalArrangement = Arrangement.spacedBy(c.space.s2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Only the row whose id equals revoking gets revoking = true, so its button shows
                // a spinner and ignores taps. Every other row stays usable.
                for (row in state.rows) {
                    InviteRowView(
                        row = row,
                        revoking = revoking == row.id,
                        onClick = { onSelect(row) },
                    )
                }
            }
        }
        InvitesState.Refused -> {
            NotePanel(
                title = "Invitations are not yours to see here",
                body = "Seeing which codes this household has made, and taking one back, " +
                    "belongs to whoever may invite people.",
            )
        }
        InvitesState.Unavailable -> {
            NotePanel(
                title = "Invitations are not on this server",
                body = "This build can list them and the server it is pointed at has no " +
                    "route for them. Nothing is missing from the app.",
            )
        }
        is InvitesState.Error -> EmptyState(title = "That did not load.", body = state.message)
    }
}

/**
 * The statement about the code itself, shown with the empty and the populated
 * list: a code is readable once, at making.
 */
@Composable
private fun CodeOnceNote() {
    val c = LocalTheme.current
    Text(
        text = "A code is shown only when it is made. Nothing here can show one again. " +
            "If a code was lost, take that invitation back and make another.",
        color = c.text2,
        style = typeStyle(TypeStep.BODY_SM),
    )
}

/**
 * This when covers all four states without an else, so a new Invite.State fails to compile until
 * it is mapped. USED and EXPIRED share the WAITING tone and differ only in label.
 */
fun inviteChip(state: Invite.State): Pair<String, ChipTone> = when (state) {
    Invite.State.OPEN -> "Still open" to ChipTone.BUSY
    Invite.State.USED -> "Used" to ChipTone.WAITING
    Invite.State.EXPIRED -> "Expired" to ChipTone.WAITING
    Invite.State.REVOKED -> "Taken back" to ChipTone.STOP
}

/**
 * Why an invitation no longer works, or null while it is still open.
 */
fun inviteWhy(row: InviteRow): String? = when (row.state) {
    // Null here is what InviteRowView uses to decide to show the Take back button, so only open
    // invitations can be taken back.
    Invite.State.OPEN -> null
    // A null usedBy falls through to the "since left" sentence. A usedBy of X gives "Used by X.".
    Invite.State.USED -> row.usedBy?.let { "Used by $it." }
        ?: "Used by someone who has since left this household."
    Invite.State.EXPIRED -> "Ran out before anyone used it. Make a new one if it is still needed."
    Invite.State.REVOKED ->
        "Anyone holding this code can no longer join with it. Make a new one if it is still needed."
}

/**
 * One invitation: its role and state, what it was made for, when, and either
 * why it no longer works or a **Take back** while it is still open.
 *
 * The expiry is stated only for an open or expired invitation.
 */
@Composable
private fun InviteRowView(row: InviteRow, revoking: Boolean, onClick: () -> Unit) {
    val c = LocalTheme.current
    // The label and tone are destructured from the pair that inviteChip returns.
    val (chipLabel, tone) = inviteChip(row.state)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.raised, RoundedCornerShape(c.radius.inner.dp))
            .border(1.dp, c.line, RoundedCornerShape(c.radius.inner.dp))
            .padding(horizontal = c.space.s3.dp, vertical = c.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(c.space.s2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the role text take the remaining width, which keeps the chip at the
            // row's end.
            Text(
                // The role the code was made for.
                text = HouseholdsApi.roleLabel(row.invite.role),
                color = c.text,
                style = typeStyle(TypeStep.TITLE),
                modifier = Modifier.weight(1f),
            )
            StateChip(text = chipLabel, tone = tone)
        }
        Text(
            text = if (row.invite.forAMinor) "For a child" else "For an adult",
            color = c.text2,
            style = typeStyle(TypeStep.BODY_SM),
        )
        Text(
            text = inviteGroupsLine(row),
            color = c.text2,
            style = typeStyle(TypeStep.BODY_SM),
        )
        Text(
            text = "Made ${inviteWhen(row.invite.createdAt)}",
            color = c.text3,
            style = typeStyle(TypeStep.CAPTION),
        )
        // Nothing is drawn for used or taken-back invitations, because inviteExpiryLine returns
        // null for them.
        inviteExpiryLine(row)?.let { line ->
            Text(text = line, color = c.text3, style = typeStyle(TypeStep.CAPTION))
        }
        // The let returns Unit, not null, after drawing the reason, so the elvis only reaches
        // TakeBackButton when inviteWhy is null, that is, for an open invite.
        inviteWhy(row)?.let { why ->
            Text(text = why, color = c.text3, style = typeStyle(TypeStep.CAPTION))
        } ?: TakeBackButton(revoking = revoking, role = HouseholdsApi.roleLabel(row.invite.role), onClick = onClick)
    }
}

/**
 * If parseInstant gives null, the raw string is returned unchanged rather than failing. Otherwise
 * the instant is shown in the device's default zone, with a medium localized date and a short
 * time.
 */
fun inviteWhen(iso: String): String {
    val instant = AggregateViewModel.parseInstant(iso) ?: return iso
    val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
    return instant.atZone(ZoneId.systemDefault()).format(formatter)
}

/**
 * The groups the invitation names.
 */
fun inviteGroupsLine(row: InviteRow): String =
    if (row.groups.isEmpty()) "No groups named."
    else "Groups: ${row.groups.joinToString(", ")}"

/**
 * When an open invitation stops working, or when an expired one did.
 * It is nothing for one that is used or taken back.
 */
fun inviteExpiryLine(row: InviteRow): String? = when (row.state) {
    // Open and expired both read expiresAt and differ only in the verb. This when is also
    // exhaustive, so a new state must be handled here.
    Invite.State.OPEN -> "Expires ${inviteWhen(row.invite.expiresAt)}"
    Invite.State.USED, Invite.State.REVOKED -> null
    Invite.State.EXPIRED -> "Expired ${inviteWhen(row.invite.expiresAt)}"
}

/** The destructive inline action — a danger outline, named by the role it takes back. */
@Composable
private fun TakeBackButton(revoking: Boolean, role: String, onClick: () -> Unit) {
    val c = LocalTheme.current
    // sizeIn keeps the control at least hitMin square for touch. clickable comes before padding,
    // so the padded area also responds. The control is disabled while revoking, so repeat taps
    // cannot start a second revoke. The content description names the role, so screen readers can
    // tell rows apart.
    Row(
        modifier = Modifier
            .sizeIn(minWidth = c.hitMin.dp, minHeight = c.hitMin.dp)
            .border(1.dp, c.danger, RoundedCornerShape(c.radius.inner.dp))
            .clickable(enabled = !revoking, role = Role.Button, onClick = onClick)
            .padding(horizontal = c.space.s3.dp, vertical = 0.dp)
            .semantics { contentDescription = "Take back: $role" },
        horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is added beside the label, and the label stays visible while the revoke
        // runs.
        if (revoking) {
            CircularProgressIndicator(
                modifier = androidx.compose.ui.Modifier.size(c.space.s4.dp),
                color = c.danger,
            )
        }
        Text(
            text = "Take back",
            color = c.danger,
            style = typeStyle(TypeStep.LABEL),
        )
    }
}
