/*
 * Shows a sheet for adding people to a trip, driven by a TripDetailViewModel. On entry it asks the
 * model to prepare participants, then collects participantPhase, roster and lastAdded as Compose
 * state, so each new value redraws the sheet. Tapping a roster row and pressing the guest Add
 * button both call model.addParticipant in a coroutine scope tied to this composition. While the
 * phase is Submitting, both paths are disabled. The guest name lives only in this composable and
 * is cleared after an addition reports success.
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
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.TextField
import com.zalvazo.net.Member
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/**
 * The sheet that brings people onto a trip.
 *
 * The notice from the previous addition is a note panel at the top, the household
 * roster comes above the guest section, and the roster rows are tappable whole.
 * A typed name is added as a guest.
 */
@Composable
fun AddParticipantSheet(model: TripDetailViewModel, onDone: () -> Unit) {
    val colors = LocalTheme.current
    val phase by model.participantPhase.collectAsState()
    val roster by model.roster.collectAsState()
    val lastAdded by model.lastAdded.collectAsState()
    val scope = rememberCoroutineScope()
    // Held with remember, so the typed text lives only as long as this composition.
    var guestName by remember { mutableStateOf("") }

    // Keyed on tripId, so it runs once when the sheet enters composition and again only if tripId
    // changes, not on every recomposition.
    LaunchedEffect(model.tripId) { model.prepareParticipants() }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp)) {
            Text(
                "Who is coming?",
                color = colors.text,
                style = typeStyle(TypeStep.DISPLAY),
            )

            // Shown only while lastAdded is non-null; the panel's sentence is built from that same
            // value by addedSentence.
            lastAdded?.let { added ->
                NotePanel(added.added, TripDetailViewModel.addedSentence(added))
            }

            SectionLabel("From the household")
            // Binding phase to p lets the Error branch smart-cast to read message, and lets each
            // row test p for Submitting.
            when (val p = phase) {
                AddParticipantPhase.Loading ->
                    CircularProgressIndicator(color = colors.accent)

                is AddParticipantPhase.Error -> {
                    // On error the roster is not drawn, but the guest section below still works.
                    ErrorSummary(listOf(p.message))
                    Text(
                        "The roster could not be read. A name typed below still works.",
                        color = colors.text3,
                        style = typeStyle(TypeStep.CAPTION),
                    )
                }

                // Submitting keeps the list on screen instead of falling back to the spinner. A
                // tap sets Submitting, every row goes inert, and they come back when the phase
                // returns to Populated.
                AddParticipantPhase.Submitting, is AddParticipantPhase.Populated ->
                    if (roster.isEmpty()) {
                        Text(
                            "Nobody else is in this household.",
                            color = colors.text3,
                            style = typeStyle(TypeStep.BODY_SM),
                        )
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                            for (member in roster) {
                                // This display string is also what onAdd passes to addParticipant.
                                val name = rosterName(member)
                                RosterRow(
                                    name = name,
                                    going = model.isGoing(member),
                                    submitting = p is AddParticipantPhase.Submitting,
                                    onAdd = { scope.launch { model.addParticipant(name) } },
                                )
                            }
                        }
                    }
            }

            SectionLabel("Somebody else")
            Text(
                "A name the household does not know is added as a guest.",
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
            TextField(
                label = "Name",
                value = guestName,
                onValueChange = { guestName = it },
            )
            // Example: a name of only spaces fails isNotBlank, so the button stays disabled.
            // During Submitting the button shows loading and ignores presses.
            PrimaryButton(
                label = "Add",
                loading = phase is AddParticipantPhase.Submitting,
                enabled = phase !is AddParticipantPhase.Submitting && guestName.isNotBlank(),
                onClick = {
                    scope.launch {
                        // addParticipant returns a Boolean. Only true clears the field, so after a
                        // false result the typed name stays for another try.
                        if (model.addParticipant(guestName)) guestName = ""
                    }
                },
            )

            QuietButton(title = "Done", onClick = onDone)
        }
    }
}

/**
 * Trims the name, turns null into an empty string, then swaps an empty result for the fallback.
 * For example, " Ana " becomes "Ana", while null or "   " becomes "Someone in this household".
 */
private fun rosterName(member: Member): String =
    member.name?.trim().orEmpty().ifEmpty { "Someone in this household" }

/**
 * Draws one member as a full-width bordered row at least hitMin tall, with the name taking all
 * leftover width.
 */
@Composable
private fun RosterRow(
    name: String,
    going: Boolean,
    submitting: Boolean,
    onAdd: () -> Unit,
) {
    val colors = LocalTheme.current
    // A row accepts taps only if the member is not going and nothing is being submitted. For
    // example, going=false with submitting=true gives a disabled row.
    val enabled = !going && !submitting
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = colors.hitMin.dp)
            .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
            .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
            // Tappable whole: the full row is the target, not the small "Add".
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onAdd,
            )
            .padding(horizontal = colors.space.s3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
    ) {
        Text(
            name,
            modifier = Modifier.weight(1f),
            color = if (going) colors.text3 else colors.text,
            style = typeStyle(TypeStep.TITLE),
        )
        // Going members get a grey name and an "already going" caption instead of the accent
        // "Add".
        if (going) {
            Text(
                "already going",
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
        } else {
            Text("Add", color = colors.accentText, style = typeStyle(TypeStep.LABEL))
        }
    }
}
