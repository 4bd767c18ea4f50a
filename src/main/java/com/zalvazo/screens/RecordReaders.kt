/*
 * Shows a bordered card of who can read one subject's records in a household, driven by a
 * RecordReadersViewModel whose state flow is collected here. The view model is created and loaded
 * once per api, household and subject, and every later change arrives through its state. Remove
 * and grant calls run in this composition's coroutine scope, and while the state is Saving those
 * controls are disabled. A local adding flag switches between the add button and an inline
 * chooser, whose entries come from RecordReadersViewModel.candidates over the roster and the
 * current grantees.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zalvazo.net.Member
import com.zalvazo.net.RecordGrantsApi
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Who may see someone's records. Lists the people who currently hold access
 * to the name's records, lets each one be removed, and offers a chooser behind
 * an explicit add to grant access one person at a time.
 */
@Composable
fun RecordReaders(
    api: RecordGrantsApi,
    householdId: String,
    subject: String,
    subjectName: String,
    roster: List<Member>,
) {
    val theme = localTheme.current
    // Keyed on api, householdId and subject, so changing any of them yields a fresh view model,
    // and the remember and LaunchedEffect keyed on vm below restart with it.
    val vm = remember(api, householdId, subject) { RecordReadersViewModel(api, householdId, subject) }
    val state by vm.state.collectAsState()
    // Coroutines launched from this scope are cancelled when this composable leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Keyed on vm, so the chooser starts closed again for each new view model.
    var adding by remember(vm) { mutableStateOf(false) }
    // Runs load once per view model instance rather than on every recomposition.
    LaunchedEffect(vm) { vm.load() }

    val shape = RoundedCornerShape(theme.radius.inner.dp)
    Column(
        verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, theme.line, shape)
            .padding(theme.space.s3.dp),
    ) {
        // Fills the {name} placeholder with subjectName.
        Text(
            "Who may see {name}'s records".replace("{name}", subjectName),
            style = typeStyle(TypeStep.BODY),
            color = theme.text,
        )
        Text(
            "Held on a name, one person at a time. Joining a group never hands it over.",
            style = typeStyle(TypeStep.CAPTION),
            color = theme.text3,
        )
        // True only while a save is in flight; it disables remove, add and the chooser rows so a
        // second request cannot be started from these controls meanwhile.
        val working = state is RecordReadersState.Saving
        when (val s = state) {
            // Only Loading and Error draw anything here; Saving and any other state add nothing
            // above the list.
            RecordReadersState.Loading -> CircularProgressIndicator(color = theme.accent)
            is RecordReadersState.Error ->
                Text(s.message, style = typeStyle(TypeStep.BODY_SM), color = theme.danger)
            else -> Unit
        }
        // Error also reaches this block, so whatever grantees the error state carries stay listed
        // under the message.
        if (state !is RecordReadersState.Loading) {
            val grantees = state.grantees
            // Hidden on error so a failed load is not read as nobody having access.
            if (grantees.isEmpty() && state !is RecordReadersState.Error) {
                Text(
                    "Nobody else can see them.",
                    style = typeStyle(TypeStep.BODY_SM),
                    color = theme.text3,
                )
            }
            grantees.forEach { grantee ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Fallback label when the grantee has no name.
                    Text(
                        grantee.name ?: "Someone in this household",
                        style = typeStyle(TypeStep.BODY),
                        color = theme.text,
                        modifier = Modifier.weight(1f),
                    )
                    // The click only launches the suspend call; the list redraws when the view
                    // model publishes its new state.
                    TextButton(
                        enabled = !working,
                        onClick = { scope.launch { vm.revoke(grantee.granteePersonId) } },
                    ) { Text("Remove") }
                }
            }
            // Recomputed on every recomposition, so a grant or revoke changes the offered members
            // without extra bookkeeping.
            val suggestions = RecordReadersViewModel.candidates(roster, subject, grantees)
            // Nothing to offer: no add control is shown at all.
            if (suggestions.isNotEmpty() && !adding) {
                // Opening the chooser only flips local state; nothing is sent until a member is
                // picked.
                TextButton(enabled = !working, onClick = { adding = true }) { Text("Add someone") }
            } else if (suggestions.isNotEmpty()) {
                // The chooser: picking a member closes it and grants that member access.
                Text(
                    "Who may see {name}'s records?".replace("{name}", subjectName),
                    style = typeStyle(TypeStep.CAPTION),
                    color = theme.text3,
                )
                suggestions.forEach { member ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .sizeIn(minHeight = theme.hitMin.dp)
                            .background(theme.raised, shape)
                            .clickable(enabled = !working, role = Role.Button) {
                                // Closed before the grant launches, so the chooser disappears at
                                // once instead of after the request returns.
                                adding = false
                                scope.launch { vm.grant(member.personId!!) }
                            }
                            .padding(horizontal = theme.space.s3.dp),
                    ) {
                        // Same fallback label as the grantee rows.
                        Text(
                            member.name ?: "Someone in this household",
                            style = typeStyle(TypeStep.BODY),
                            color = theme.text,
                        )
                    }
                }
            }
        }
    }
}
