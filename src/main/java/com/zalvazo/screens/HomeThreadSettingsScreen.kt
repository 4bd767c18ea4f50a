/*
 * Shows the thread categories of one home and turns taps into calls on a
 * HomeThreadSettingsViewModel, which is kept for as long as the home's id and the api stay the
 * same. The model's state, note and working flows drive the screen. The state picks which of six
 * branches is drawn, working disables the controls, and a non-empty note appears under everything.
 * Taps only set local pending values, such as the category to rename or delete and the text being
 * typed. The dialogs and the create form read those values and launch the model's calls in a
 * coroutine scope tied to this composition. CategoryRows draws the list and RowControl draws each
 * row's accessible text buttons.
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

import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.TextField
import com.zalvazo.net.Household
import com.zalvazo.net.ThreadCategoriesApi
import com.zalvazo.net.ThreadCategory
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/**
 * HomeThreadSettingsScreen — manages the categories that file the threads inside
 * one home: add, rename, delete, reorder. The categories belong to the home, so
 * every person in it sees the same list.
 *
 * If the home's server has no route for thread categories, this shows a
 * [NotePanel] saying so. Creators and Managers manage the list; Read-only members
 * only see how the threads are filed.
 */
@Composable
fun HomeThreadSettingsScreen(
    household: Household,
    api: ThreadCategoriesApi,
) {
    val colors = LocalTheme.current
    // A new model is built only when the home's id or the api changes. A new Household object with
    // the same id keeps the existing model and everything it has loaded.
    val model = remember(household.id, api) {
        HomeThreadSettingsViewModel(household = household, api = api)
    }
    // collectAsState with no initial value reads each StateFlow's current value, and every new
    // value recomposes the screen.
    val state by model.state.collectAsState()
    val note by model.note.collectAsState()
    // While working is true, every row control and the create button are disabled.
    val working by model.working.collectAsState()

    // Text being typed for a rename and for a new category, plus the category
    // that is pending a rename or a delete.
    var renaming by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    // Setting renameTarget or deleteTarget to a category opens that category's dialog, and setting
    // it back to null closes it. Each confirm button clears its target before launching, so the
    // dialog closes at once. The launched call still receives the target captured by let.
    var renameTarget by remember { mutableStateOf<ThreadCategory?>(null) }
    var deleteTarget by remember { mutableStateOf<ThreadCategory?>(null) }
    // This scope is cancelled when the screen leaves the composition, which also cancels any
    // create, rename, delete or move still running in it.
    val scope = rememberCoroutineScope()

    // Keyed on the model, so load runs once for each model: on first display, and again only when
    // a change of home id or api yields a new model.
    LaunchedEffect(model) { model.load() }

    // Delete is destructive, so it asks first.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("Delete {category}?".replace("{category}", target.name)) },
            text = {
                Text(
                    "Threads filed under it stay, and move to Uncategorized. " +
                        "Task categories with the same name are removed too.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget = null
                    scope.launch { model.delete(target) }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text("Cancel") }
            },
        )
    }

    // A new name for an existing category.
    renameTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            title = { Text("Rename {category}".replace("{category}", target.name)) },
            text = {
                TextField(
                    value = renaming,
                    onValueChange = { renaming = it },
                    label = "Category name",
                )
            },
            confirmButton = {
                TextButton(
                    enabled = renaming.isNotBlank(),
                    onClick = {
                        renameTarget = null
                        scope.launch { model.rename(target, renaming) }
                    },
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { renameTarget = null }) { Text("Cancel") }
            },
        )
    }

    // The form for creating a category, shown under the list to those who can
    // manage it.
    val addCategory: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(top = colors.space.s3.dp),
            verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
        ) {
            SectionLabel("New category")
            TextField(
                value = newName,
                onValueChange = { newName = it },
                label = "Category name",
                hint = "A name for it, such as Family or School.",
            )
            // The button is disabled while working or while the text is blank, for example when it
            // is only spaces. The text is copied into name before newName is cleared, so the
            // coroutine creates what was typed, while the field empties as soon as the tap lands.
            PrimaryButton(
                "Create category",
                enabled = !working && newName.isNotBlank(),
                onClick = {
                    val name = newName
                    newName = ""
                    scope.launch { model.create(name) }
                },
            )
        }
    }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp)) {
            Text(
                "Threads in this home",
                style = typeStyle(TypeStep.DISPLAY),
                color = colors.text,
            )
            Text(
                "Categories file this home's threads, in this order, for everyone " +
                    "in it. A thread with no category sits under Uncategorized.",
                style = typeStyle(TypeStep.BODY_SM),
                color = colors.text2,
            )

            // Binding the state to current lets each branch use its smart-cast type, as in
            // current.categories or current.message. Only Populated and Empty show the create
            // form, and only Populated passes canManage = true.
            when (val current = state) {
                is HomeThreadSettingsState.Loading -> CircularProgressIndicator()

                is HomeThreadSettingsState.Populated -> {
                    // onRename fills the rename text with the category's current name before
                    // opening the dialog. The field then starts at, say, School rather than an
                    // earlier edit, and Save starts enabled. onDelete only records the target, and
                    // nothing is deleted until the dialog is confirmed. onMove passes true for up
                    // and false for down.
                    CategoryRows(
                        current.categories,
                        canManage = true,
                        working = working,
                        onRename = {
                            renaming = it.name
                            renameTarget = it
                        },
                        onDelete = { deleteTarget = it },
                        onMove = { category, up ->
                            scope.launch { model.move(category, up) }
                        },
                    )
                    addCategory()
                }

                is HomeThreadSettingsState.Empty -> {
                    Text(
                        "No categories here yet. Every thread sits in one list until a " +
                            "category is made.",
                        style = typeStyle(TypeStep.BODY_SM),
                        color = colors.text3,
                    )
                    // With no rows to show, this branch offers only the form. The first category
                    // is created through the same path as in Populated.
                    addCategory()
                }

                is HomeThreadSettingsState.ReadOnly -> {
                    // Read-only members still see the list, without the controls
                    // or the form to add a category.
                    NotePanel(
                        title = "Threads in this home",
                        body = "You can see how this home's threads are filed. " +
                            "Changing it is for Creators and Managers.",
                    )
                    // An empty read-only list shows the same text as the Empty branch, without the
                    // form.
                    if (current.categories.isEmpty()) {
                        Text(
                            "No categories here yet. Every thread sits in one list until a " +
                                "category is made.",
                            style = typeStyle(TypeStep.BODY_SM),
                            color = colors.text3,
                        )
                    } else {
                        // With canManage false, CategoryRows draws no controls, so it never uses
                        // these no-op callbacks or working = false.
                        CategoryRows(
                            current.categories,
                            canManage = false,
                            working = false,
                            onRename = {},
                            onDelete = {},
                            onMove = { _, _ -> },
                        )
                    }
                }

                is HomeThreadSettingsState.Unavailable -> NotePanel(
                    title = "Thread categories are not on this server",
                    body = "This build can file threads under them and the server it is " +
                        "pointed at has no route for them. Nothing is missing from the app.",
                )

                is HomeThreadSettingsState.Error -> EmptyState(
                    title = "That did not load.",
                    body = current.message,
                )
            }

            // A note from the model, such as a failed save, shows under the list.
            if (note.isNotEmpty()) {
                // The note sits outside the when, so it appears under whichever branch is current,
                // including Loading and Error.
                NotePanel(title = "Threads in this home", body = note)
            }
        }
    }
}

// One row per category: its name and, when the list can be managed, controls to
// rename, delete and reorder it. Reordering is a pair of buttons that are
// disabled at the ends of the list.
@Composable
private fun CategoryRows(
    categories: List<ThreadCategory>,
    canManage: Boolean,
    working: Boolean,
    onRename: (ThreadCategory) -> Unit,
    onDelete: (ThreadCategory) -> Unit,
    onMove: (ThreadCategory, Boolean) -> Unit,
) {
    val colors = LocalTheme.current
    // Rows follow the list's order, which is the order the model supplies. The index is used only
    // to decide whether each move button can act.
    categories.forEachIndexed { index, category ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = colors.hitMin.dp)
                .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
                .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
                .padding(horizontal = colors.space.s3.dp, vertical = colors.space.s2.dp),
            verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name all the width left over, which pushes Rename and
                // Delete to the end of the row.
                Text(
                    category.name,
                    modifier = Modifier.weight(1f),
                    style = typeStyle(TypeStep.BODY),
                    color = colors.text,
                )
                if (canManage) {
                    RowControl("Rename category", category, enabled = !working) {
                        onRename(category)
                    }
                    RowControl("Delete category", category, enabled = !working) {
                        onDelete(category)
                    }
                }
            }
            // The move buttons sit on a second row under the name, and they are drawn only when
            // the list can be managed.
            if (canManage) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The first row cannot move up and the last cannot move down. With three
                    // categories, index 0 has Move up disabled and index 2, the lastIndex, has
                    // Move down disabled. A single category has both disabled, because its index 0
                    // is both the first and the last.
                    RowControl("Move up", category, enabled = !working && index > 0) {
                        onMove(category, true)
                    }
                    RowControl(
                        "Move down",
                        category,
                        enabled = !working && index < categories.lastIndex,
                    ) {
                        onMove(category, false)
                    }
                }
            }
        }
    }
}

/** A small text control that acts as a button and tells a screen reader which
 *  category it acts on. A disabled one is drawn in the quiet text tone. */
@Composable
private fun RowControl(
    action: String,
    category: ThreadCategory,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalTheme.current
    // The modifier order matters here. sizeIn comes first, so the whole target is at least hitMin
    // wide and tall. semantics gives a screen reader a label such as "Move up School" instead of
    // just the action. padding comes after clickable, so the padded space is part of what responds
    // to a tap.
    Text(
        action,
        modifier = Modifier
            .sizeIn(minWidth = colors.hitMin.dp, minHeight = colors.hitMin.dp)
            .semantics { contentDescription = "$action ${category.name}" }
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(vertical = colors.space.s2.dp),
        style = typeStyle(TypeStep.CAPTION),
        color = if (enabled) colors.accentText else colors.text3,
    )
}
