package com.zalvazo.screens

import androidx.activity.compose.BackHandler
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.zalvazo.components.Disc
import com.zalvazo.components.DiscSize
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.TextField
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.Member
import com.zalvazo.net.MintedInvite
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/**
 * The members screen: the household's members as tappable rows, a disclosure for others the assistant knows about,
 * and, outside a personal space, invite creation, invite by email, the invitations list and, by role, ownership.
 *
 * Tapping a member opens that person's remembered entries; back returns to the list.
 */
@Composable
fun MembersScreen(
    household: Household,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
) {
    // The model is rebuilt whenever the household, api or store changes. The open person and the
    // others flag are keyed on the model, so they reset with it.
    val model = remember(household, api, store) { MembersViewModel(household, api, store) }
    val state by model.state.collectAsState()
    val invite by model.invite.collectAsState()
    val error by model.inviteError.collectAsState()
    val scope = rememberCoroutineScope()

    // whether the invitations list is open; back returns to the member list.
    var showInvites by rememberSaveable { mutableStateOf(false) }
    // the member whose remembered entries are open; picking one swaps the list for that person's memory, and back returns.
    var person by remember(model) { mutableStateOf<Member?>(null) }
    // whether the "others the assistant knows about" screen is open.
    var showOthers by remember(model) { mutableStateOf(false) }

    // Keyed on the model, so this starts one load for each model. Recomposition
    // does not start another.
    LaunchedEffect(model) { model.load() }

    // Only one sub-screen shows at a time, and the checks run in this order, so an open person
    // wins over the others screen, which wins over invitations. Each early return also skips
    // composing the list below.
    person?.let { open ->
        BackHandler { person = null }
        // The assistant name is read from the store each time this composes.
        PersonMemoryScreen(household, open, model.api, model.store.rememberedAssistantName())
        return
    }

    if (showOthers) {
        BackHandler { showOthers = false }
        OthersRememberedScreen(household, model.api, model.store.rememberedAssistantName())
        return
    }

    // This flag is saved, so the invitations list stays open across recreation. The person and
    // others flags are only remembered and do not.
    if (showInvites) {
        BackHandler { showInvites = false }
        InvitesScreen(household, model.api, model.store)
        return
    }

    ScreenView(
        bar = null,
    ) {
        MembersHeader(household)

        MembersContent(state, { member -> person = member })

        // opens what this household remembers about people who aren't members, and things.
        DisclosureRow(
            label = AssistantCopy.render("Others {assistant} knows about", model.store.rememberedAssistantName()),
            subtitle = "People who aren't in this home, and things.",
            onClick = { showOthers = true },
        )

        if (household.isPersonal) {
            // my personal space is private to the user account.
            NotePanel(
                title = household.name,
                body = "My Personal Space is private to your account.",
            )
        } else {
            // invite creation, invite by email and the invitations list; the ownership section only for roles that show it.
            InviteSection(invite, error) { scope.launch { model.createInvite() } }
            InviteByEmailSection(household, model.api)
            DisclosureRow(
                label = "Invitations",
                subtitle = "Every code this household has made, and whether it still works",
                onClick = { showInvites = true },
            )
            // Which roles see the ownership section is decided by showsOwnership alone.
            if (MembersViewModel.showsOwnership(household.role)) OwnershipSection()
        }
    }
}

@Composable
private fun MembersHeader(household: Household) {
    val theme = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp)) {
        Text("Members", color = theme.text, style = typeStyle(TypeStep.DISPLAY))
        Text(household.name, color = theme.text2, style = typeStyle(TypeStep.BODY))
    }
}

@Composable
private fun MembersContent(state: MembersState, onOpenPerson: (Member) -> Unit) {
    val theme = LocalTheme.current
    when (state) {
        is MembersState.Loading ->
            CircularProgressIndicator(color = theme.accent)
        is MembersState.Empty -> EmptyState(
            title = "No one else yet",
            body = "Create an invite and share it with whoever should be here.",
        )
        is MembersState.Error -> EmptyState(title = "That did not load.", body = state.message)
        is MembersState.Populated -> Column(verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp)) {
            state.members.forEach { member ->
                MemberRow(member) { onOpenPerson(member) }
            }
        }
    }
}

/** the name a member row knows their person by, falling back plainly when the name is missing. */
fun memberDisplayName(member: Member): String =
    member.name?.trim()?.takeIf { it.isNotEmpty() } ?: "Someone in this household"

/**
 * one person on a row; tapping it opens that person's own remembered entries. A member without a person id
 * gets a row that does not take the tap.
 */
@Composable
private fun MemberRow(member: Member, onPerson: () -> Unit) {
    val theme = LocalTheme.current
    // One display name feeds both the disc and the title, so they always match. A null, empty or
    // whitespace-only name gives the fallback, and " Ana " shows as "Ana".
    val who = memberDisplayName(member)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // at least the tap floor tall, a person row is a tap target
            .sizeIn(minHeight = theme.hitMin.dp)
            .background(color = theme.raised, shape = RoundedCornerShape(theme.radius.inner.dp))
            .clickable(enabled = member.personId != null, role = Role.Button, onClick = onPerson)
            .padding(
                horizontal = theme.space.s3.dp,
                vertical = theme.space.s2.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(theme.space.s3.dp),
    ) {
        Disc(name = who, size = DiscSize.LARGE, avatar = member.avatar)
        Column(verticalArrangement = Arrangement.spacedBy(theme.space.s1.dp)) {
            Text(who, color = theme.text, style = typeStyle(TypeStep.TITLE))
            Text(HouseholdsApi.roleLabel(member.role), color = theme.text3, style = typeStyle(TypeStep.CAPTION))
        }
    }
}

/** creates a single-use invite code and shows the one just made, with any error from creating it. */
@Composable
private fun InviteSection(invite: MintedInvite?, error: String?, onCreate: () -> Unit) {
    val theme = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(theme.space.s3.dp)) {
        SectionLabel("Create an invite")
        // A null error yields an empty list.
        ErrorSummary(listOfNotNull(error))
        // Only the most recently minted invite is shown.
        invite?.let { minted ->
            // the minted code, shown in full.
            Text(minted.code, color = theme.text, style = typeStyle(TypeStep.DISPLAY))
            Text(
                "Share this with one person. It works once.",
                color = theme.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
        }
        PrimaryButton(
            label = "Create an invite",
            onClick = onCreate,
        )
    }
}

/**
 * sends an invite code for this household to an email address, and shows the outcome below the button.
 */
@Composable
private fun InviteByEmailSection(household: Household, api: HouseholdsApi) {
    val theme = LocalTheme.current
    // The model is keyed on the household id. Because the typed email is keyed on the model,
    // switching household clears it.
    val model = remember(household.id, api) { InviteByEmailViewModel(api, household.id) }
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val emailState = remember(model) { mutableStateOf("") }
    var email by emailState

    Column(verticalArrangement = Arrangement.spacedBy(theme.space.s3.dp)) {
        SectionLabel("Invite by email")
        Text(
            "Zalvazo emails them a code to join {home}. The code works once.".replace("{home}", household.name),
            color = theme.text3,
            style = typeStyle(TypeStep.CAPTION),
        )
        TextField(
            label = "Their email address",
            value = email,
            onValueChange = { email = it },
        )
        PrimaryButton(
            label = "Send invitation",
            loading = state is InviteByEmailState.Sending,
            enabled = email.isNotBlank() && state !is InviteByEmailState.Sending,
            onClick = { scope.launch { sendInviteByEmail(model, emailState) } },
        )
        // the outcome of this action, below its own button. Sent reads the address back; a refusal reads its own
        // words; an error shows in the error summary.
        when (val current = state) {
            is InviteByEmailState.Sent -> Text(
                "Sent to {email}. They join {home} when they sign up with the code in the email."
                    .replace("{email}", current.email)
                    .replace("{home}", household.name),
                color = theme.text2,
                style = typeStyle(TypeStep.BODY_SM),
            )
            is InviteByEmailState.Refused ->
                Text(current.message, color = theme.text2, style = typeStyle(TypeStep.BODY_SM))
            is InviteByEmailState.Error ->
                ErrorSummary(listOf(current.message))
            else -> Unit
        }
    }
}

/**
 * ownership, shown in this build but not usable yet.
 *
 * the button is shown disabled, with a line of copy saying the action is not available yet.
 */
@Composable
private fun OwnershipSection() {
    val theme = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp)) {
        SectionLabel("Ownership")
        // Always disabled, so the empty onClick never runs.
        PrimaryButton(label = "Hand ownership over", enabled = false, onClick = {})
        Text(
            "Handing ownership over is not available yet.",
            color = theme.text2,
            style = typeStyle(TypeStep.BODY_SM),
        )
    }
}
