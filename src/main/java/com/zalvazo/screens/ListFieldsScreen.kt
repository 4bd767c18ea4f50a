/*
 * Renders one list type's fields for a household and lets the user add fields, or remove them
 * after a confirm dialog. A view model held across recompositions loads the fields and exposes two
 * flows. The state flow picks the layout, and the note flow is shown beneath it. The add form
 * keeps its inputs in local Compose state and hands a copy of them to the model's add call on a
 * coroutine. Removal goes through the pending field and the dialog, and FieldRows draws each field
 * as a bordered row with its kind, chips and an optional Remove action.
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
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.StateChip
import com.zalvazo.components.SwitchRow
import com.zalvazo.components.TextField
import com.zalvazo.net.Household
import com.zalvazo.net.ListField
import com.zalvazo.net.ListFieldKinds
import com.zalvazo.net.ListType
import com.zalvazo.net.ListsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Shows a list type's fields and lets a household add or remove them.
 *
 * A private field's values are withheld from readers outside the list; the
 * field itself still shows.
 */
@Composable
fun ListFieldsScreen(household: Household, type: ListType, editable: Boolean, api: ListsApi) {
    val tokens = LocalTheme.current
    // The model is rebuilt only when the household id, type id or api changes. editable is not a
    // key, so a change to it alone keeps the existing model.
    val model = remember(household.id, type.id, api) { ListFieldsViewModel(household, type, editable, api) }
    val state by model.state.collectAsState()
    val note by model.note.collectAsState()
    val scope = rememberCoroutineScope()

    // Form inputs live here rather than in the model, so they survive state changes such as
    // Loading to Populated. kind starts at "text".
    var label by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("text") }
    var asSelect by remember { mutableStateOf("") }
    var isPrivate by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf<ListField?>(null) }

    // Keyed on the model, so load runs once per model instance and again whenever the remember
    // keys produce a new one.
    LaunchedEffect(model) { model.load() }

    // Each button clears pending first so the dialog closes at once. Remove then launches
    // model.remove on the screen's scope, which is cancelled if the screen leaves composition.
    pending?.let { field ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("Remove {field}?".replace("{field}", field.label)) },
            text = {
                Text("Rows written before keep this field. You can add it again later, empty.")
            },
            confirmButton = {
                TextButton(onClick = {
                    pending = null
                    scope.launch { model.remove(field) }
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) { Text("Keep it") }
            },
        )
    }

    // Takes saving so the Add button stays disabled while a save runs, and also while the name is
    // blank or whitespace only. The kind picker shows labels and maps the chosen label back to the
    // first kind in ListFieldKinds.all with that label. On click the four inputs are copied before
    // name, choices and privacy are cleared, because reading the state after clearing would hand
    // "" to add. kind is not cleared, so after adding a select field the next one starts as
    // select.
    val add: @Composable (saving: Boolean) -> Unit = { saving ->
        SectionLabel("Add field")
        TextField(
            "Field name",
            label,
            { label = it },
            hint = "What the field is called on a row, such as Category or Store.",
        )
        ChoiceRow(
            "Kind",
            ListFieldKinds.label(kind),
            ListFieldKinds.all.map { ListFieldKinds.label(it) },
            { chosen -> kind = ListFieldKinds.all.first { ListFieldKinds.label(it) == chosen } },
        )
        if (kind == "select") {
            // Shown only for select, but asSelect is kept when the kind changes and is passed to
            // add for every kind.
            TextField(
                "Choices",
                asSelect,
                { asSelect = it },
                hint = "One per line.",
            )
        }
        SwitchRow(
            "Private",
            "The value is withheld from readers outside this list. The field itself still shows.",
            isPrivate,
            onToggle = { isPrivate = !isPrivate },
        )
        PrimaryButton(
            label = "Add field",
            enabled = !saving && label.isNotBlank(),
            onClick = {
                val chosenLabel = label
                val chosenKind = kind
                val choices = asSelect
                val chosenPrivate = isPrivate
                label = ""
                asSelect = ""
                isPrivate = false
                scope.launch { model.add(chosenLabel, chosenKind, choices, chosenPrivate) }
            },
        )
    }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(tokens.space.s3.dp)) {
            Text(
                text = type.label,
                color = tokens.text,
                style = typeStyle(TypeStep.DISPLAY),
            )
            Text(
                text = "In the order they sit on a row. A field that came with the household stays.",
                color = tokens.text2,
                style = typeStyle(TypeStep.BODY_SM),
            )
            // Each state maps to one layout. Saving shows the same rows as Populated, with Remove
            // and Add disabled.
            when (val current = state) {
                is ListFieldsState.Loading -> CircularProgressIndicator()
                is ListFieldsState.Empty -> {
                    EmptyState(title = "Fields", body = "This kind carries no fields yet.")
                    // An empty type offers the add form only when editable is true.
                    if (editable) add(false)
                }
                is ListFieldsState.Populated -> {
                    // Populated passes true here and draws the add form whatever editable holds.
                    // Only ReadOnly draws rows without Remove.
                    FieldRows(current.fields, true, false) { pending = it }
                    add(false)
                }
                is ListFieldsState.Saving -> {
                    FieldRows(current.fields, true, true) { pending = it }
                    add(true)
                }
                is ListFieldsState.ReadOnly -> {
                    NotePanel(
                        title = "Fields",
                        body = "You can see how this household’s lists are shaped. " +
                            "Changing them is not part of your seat.",
                    )
                    // editable false hides Remove, so this empty tap handler is never reached.
                    FieldRows(current.fields, false, false) { }
                }
                is ListFieldsState.Unavailable -> NotePanel(
                    title = "The server has no threads yet",
                    body = "The server has no route for threads yet.",
                )
                is ListFieldsState.Error -> EmptyState(
                    title = "That did not load.",
                    body = current.message,
                )
            }
            // Drawn under every state, including Loading and Error, whenever the note is
            // non-empty.
            if (note.isNotEmpty()) NotePanel(title = type.label, body = note)
        }
    }
}

/**
 * Draws one row per field in list order, and an empty list shows only the section label. Tapping
 * Remove passes the field to onTap, which the screen uses to open the dialog.
 */
@Composable
private fun FieldRows(
    fields: List<ListField>,
    editable: Boolean,
    saving: Boolean,
    onTap: (ListField) -> Unit,
) {
    val tokens = LocalTheme.current
    SectionLabel("Fields")
    fields.forEach { field ->
        Row(
            modifier = Modifier.fillMaxWidth().sizeIn(minHeight = tokens.hitMin.dp).background(
                color = tokens.raised,
                shape = RoundedCornerShape(tokens.radius.inner.dp),
            ).border(
                width = 1.dp,
                color = tokens.line,
                shape = RoundedCornerShape(tokens.radius.inner.dp),
            ).padding(horizontal = tokens.space.s3.dp, vertical = tokens.space.s2.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(tokens.space.s2.dp),
        ) {
            // The weight lets the text column take the remaining width so Remove sits at the row's
            // end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(tokens.space.s1.dp),
            ) {
                Text(
                    text = field.label,
                    color = tokens.text,
                    style = typeStyle(TypeStep.BODY),
                )
                Text(
                    text = ListFieldKinds.label(field.kind),
                    color = tokens.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(tokens.space.s1.dp)) {
                    // Comparing to true treats a null flag as false, so a field with no value
                    // shows no chip.
                    if (field.isPrivate == true) StateChip("Private", ChipTone.WAITING)
                    if (field.isSeeded == true) StateChip("Came with the household", ChipTone.WAITING)
                }
            }
            if (editable) {
                // The content description names the field so screen readers can tell the rows
                // apart. The size floor keeps the target at least hitMin wide and tall, and clicks
                // are ignored while saving.
                Text(
                    text = "Remove",
                    modifier = Modifier.sizeIn(minWidth = tokens.hitMin.dp, minHeight = tokens.hitMin.dp)
                        .semantics { contentDescription = "Remove ${field.label}" }
                        .clickable(role = Role.Button, enabled = !saving) { onTap(field) }
                        .padding(vertical = tokens.space.s2.dp),
                    color = tokens.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
            }
        }
    }
}
