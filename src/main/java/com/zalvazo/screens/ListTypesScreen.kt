/*
 * Shows a household's kinds of list and, when the state allows it, lets the user add new ones. A
 * view model, keyed on the household id and the api, exposes three flows: the screen state, a note
 * and a working flag. The screen collects them, starts loading once for each model, and draws one
 * branch per state. The read-only and populated branches share TypeRows but pass a different flag
 * to onOpen. TypeRows draws one tappable row for each kind and marks seeded ones.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.ChipTone
import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.StateChip
import com.zalvazo.components.TextField
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListType
import com.zalvazo.net.ListsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/**
 * Kinds of list. Shows the household's kinds of list and, where the seat
 * allows it, adds new ones.
 */
@Composable
fun ListTypesScreen(
    household: Household,
    api: ListsApi,
    households: HouseholdsApi,
    onOpen: (ListType, Boolean) -> Unit,
) {
    val colors = LocalTheme.current
    // The model is rebuilt only when household.id or api changes. Passing a different households
    // object alone keeps the existing model.
    val model = remember(household.id, api) { ListTypesViewModel(household, api, households) }
    val uiState by model.state.collectAsState()
    val note by model.note.collectAsState()
    val working by model.working.collectAsState()

    // Remembered without keys, so typed text stays across recompositions. It is cleared only when
    // a kind is submitted.
    var name by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on the model, so load runs when the screen first appears and again whenever a new
    // model replaces the old one. Plain recompositions do not rerun it.
    LaunchedEffect(model) { model.load() }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp)) {
            Text(
                "Kinds of list",
                color = colors.text,
                style = typeStyle(TypeStep.DISPLAY),
            )
            Text(
                "Each kind says what its items carry. Add a field to a kind and every list of that kind gets it.",
                color = colors.text2,
                style = typeStyle(TypeStep.BODY_SM),
            )

            // Binding the state to s lets the branches below read types and message through smart
            // casts.
            when (val s = uiState) {
                is ListTypesState.Loading -> CircularProgressIndicator()
                is ListTypesState.Unavailable -> NotePanel(
                    title = "The server has no threads yet",
                    body = "The server has no route for threads yet.",
                )
                is ListTypesState.ReadOnly -> {
                    NotePanel(
                        title = "Kinds of list",
                        body = "You can see how this household’s lists are shaped. " +
                            "Changing them is not part of your seat.",
                    )
                    // Same rows as the populated state, but onOpen gets false here and true there.
                    TypeRows(s.types) { onOpen(it, false) }
                }
                is ListTypesState.Populated -> {
                    TypeRows(s.types) { onOpen(it, true) }
                    TextField(
                        label = "New kind of list",
                        value = name,
                        onValueChange = { name = it },
                        hint = "A name for it, such as Freezer or Chores.",
                    )
                    // Enabled only while no work is in flight and the name has some non-whitespace
                    // text. For example, "  " keeps the button disabled.
                    PrimaryButton(
                        label = "Add kind",
                        enabled = !working && !(name.isBlank()),
                    ) {
                        // The text is copied before clearing the field. The launched coroutine
                        // runs after name is reset to "", so reading name inside it would give an
                        // empty string.
                        val proposed = name
                        name = ""
                        scope.launch { model.create(proposed) }
                    }
                }
                is ListTypesState.Error -> EmptyState(
                    title = "That did not load.",
                    body = s.message,
                )
            }
            // Drawn after whichever state branch is showing, whenever the note has any text.
            if (note.isNotEmpty()) NotePanel("Kinds of list", note)
        }
    }
}

@Composable
private fun TypeRows(types: List<ListType>, onTap: (ListType) -> Unit) {
    val colors = LocalTheme.current
    // The empty message does not return early. forEach simply draws nothing for an empty list.
    if (types.isEmpty()) {
        Text(
            "No kinds of list here yet.",
            color = colors.text3,
            style = typeStyle(TypeStep.BODY_SM),
        )
    }
    types.forEach { type ->
        Row(
            modifier = Modifier.fillMaxWidth()
                .sizeIn(minHeight = colors.hitMin.dp)
                .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
                .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
                .clickable(role = Role.Button) { onTap(type) }
                // One announcement for the whole row.
                .semantics {
                    // Compares with true, so a null isSeeded counts as not seeded. A seeded
                    // "Freezer" is read as "Freezer, Came with the household".
                    val seeded = if (type.isSeeded == true) ", Came with the household" else ""
                    contentDescription = "${type.label}$seeded"
                }
                .padding(horizontal = colors.space.s3.dp, vertical = colors.space.s2.dp),
            horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the label column all width left after the chevron, which keeps the
            // chevron at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
            ) {
                Text(type.label, color = colors.text, style = typeStyle(TypeStep.BODY))
                // Uses the same test as the semantics text, so the visible chip and the spoken
                // suffix always agree.
                if (type.isSeeded == true) {
                    StateChip("Came with the household", ChipTone.WAITING)
                }
            }
            ChevronIcon(tint = colors.text3)
        }
    }
}
