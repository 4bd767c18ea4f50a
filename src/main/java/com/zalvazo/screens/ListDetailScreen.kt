/*
 * Draws the detail screen for one aggregate list, or hands off to the recipe book for that list
 * kind. The main composable picks one whole-screen mode per composition through early returns: the
 * grocery-run assistant, the reminder editor, a single item's detail, or the list itself. Flags
 * held in `remember` choose the mode. A `ListItemsViewModel`, keyed to the list, supplies the
 * detail, items state, notes, busy flag and removal flag as flows. The screen launches that view
 * model's load, add, check, remove, rename and clear calls in one coroutine scope. The helpers
 * below format item lines and draw item rows, field values, compose fields and the select-field
 * picker.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.zalvazo.components.CheckIcon
import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.EmptyState
import com.zalvazo.components.FavoriteToggle
import com.zalvazo.components.ListIconButton
import com.zalvazo.components.ListIconSheet
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.TextField
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.AggregateList
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.AssistantSubject
import com.zalvazo.net.HouseholdSocket
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListField
import com.zalvazo.net.ListFieldKinds
import com.zalvazo.net.ListFieldValue
import com.zalvazo.net.ListItem
import com.zalvazo.net.ListKinds
import com.zalvazo.net.ListsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Corner radius and side length, in dp, of the drawn check box square; it sits centred inside a 48
 * dp touch target in `ListItemRow`.
 */
private const val BOX_RADIUS = 7
private const val BOX_SIDE = 22

/**
 * One aggregate list open: its header, its items split into open and done, and the
 * write controls when this seat may change the list. A recipe-book kind opens the
 * recipe book instead.
 */
@Composable
fun ListDetailScreen(
    model: AggregateViewModel,
    list: AggregateList,
    assistantName: String?,
    api: ListsApi,
    // Closes this list's detail screen, passed on to the list removal.
    onClose: (() -> Unit)? = null
) {
    // This return comes before any `remember` call, so a recipe-book list never creates this
    // screen's state or view model.
    if (ListKinds.opens(list.kind) == ListKinds.Opens.RecipeBook) {
        RecipeBookScreen(list, api, onClose)
        return
    }
    // Which item's removal is waiting for confirmation.
    var confirmDelete by remember { mutableStateOf(DeleteConfirmation<String>()) }

    val colors = LocalTheme.current
    val aggregateNote by model.note.collectAsState()

    // Keyed on the list id and the api only. The household id, write flag and shared owner are
    // read when the view model is built, and are not read again unless the id or the api changes.
    val listsVm = remember(list.id, api) {
        ListItemsViewModel(
            api, list.householdId, list.id, list.canWrite,
            sharedFrom = if (list.shared) list.ownerHousehold else null
        )
    }
    // `detail` is null until the view model has loaded it. The header therefore prefers `detail`
    // values and falls back to the `AggregateList` fields passed in.
    val detail by listsVm.detail.collectAsState()
    // Reminder controls appear only when the list has an alerting date field on due_at.
    val datesOnItems = detail?.fields?.any { it.alerts == true && it.kind == "date" && it.columnName == "due_at" } == true
    val state by listsVm.state.collectAsState()
    val note by listsVm.note.collectAsState()
    // While `working` is true every write control below is disabled, so a second write cannot
    // start from this screen while one is in flight.
    val working by listsVm.working.collectAsState()
    val removed by listsVm.removed.collectAsState()

    var draft by remember { mutableStateOf("") }
    // Holds the typed value of each extra compose field, keyed by the field's slug; a slug with no
    // entry reads as an empty string.
    var fieldDrafts by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var rename by remember { mutableStateOf("") }
    var addingToRun by remember { mutableStateOf(false) }
    var iconSheet by remember { mutableStateOf(false) }
    // The item whose detail is open.
    var detailItem by remember { mutableStateOf<ListItem?>(null) }
    // The item whose reminder is being edited, shown over the whole detail screen.
    var reminderItem by remember { mutableStateOf<ListItem?>(null) }
    // The scope is remembered before the early returns, so it stays in composition while a mode
    // replaces the list. A load launched from the reminder editor's back action is not cancelled
    // when the editor leaves.
    val scope = rememberCoroutineScope()

    // Planning a grocery run hands this list to a fresh assistant conversation with a
    // prepared draft; nothing is sent until the user sends it.
    if (addingToRun) {
        // System back leaves the assistant and returns to the list, instead of leaving the list
        // screen.
        BackHandler { addingToRun = false }
        val runHousehold = GroceryRun.home(list, model)
        AssistantEntry(
            household = runHousehold,
            api = HouseholdsApi(api.client),
            draft = "Plan a grocery run for what is open on the grocery list, near me.",
            closeTitle = "Back to the list",
            subject = AssistantSubject.ListOf(list.id),
            onBack = { addingToRun = false }
        )
        // Returning here keeps every effect below out of composition while the assistant is open.
        return
    }

    // Reminder editing for an item swaps the whole detail screen out for the editor.
    reminderItem?.let { item ->
        ReminderEditorScreen(
            AlertsApi(api.client),
            list.householdId,
            item.id,
            onBack = {
                reminderItem = null
                detailItem = null
                scope.launch { listsVm.load() }
            }
        )
        // On the editor's back action, both the reminder and the item detail are dropped, so the
        // user lands on the list rather than the item. A reload is launched at the same time.
        return
    }

    // One item's detail in full: the note, the field values, the due time, the owning
    // household and who added it and when.
    detailItem?.let { item ->
        ScreenView {
            // Clearing `detailItem` is the only way back from this view, apart from opening the
            // reminder editor.
            TextButton(onClick = { detailItem = null }) { Text("Done") }
            SectionLabel("Item details")
            ReminderPanel {
                Text(listItemLine(item))
                item.note?.takeIf { it.isNotBlank() }?.let { text ->
                    Text(text)
                }
                // Uses the body type step, larger than the caption step the list rows use for the
                // same values.
                ListValueLines(item.values.orEmpty(), TypeStep.BODY)
                (item.nextOccurrenceAt ?: item.dueAt)?.let {
                    // A recurring item's next occurrence is preferred over its stored due time,
                    // matching the row in `ListItemRow`.
                    Text(reminderDueSummary(it))
                }
                // An item from another household names that household.
                if (!item.ownedByUs) item.ownerHousehold?.let {
                    Text("From {home}".replace("{home}", it))
                }
                Text(listAddedLine(item), color = colors.text2, style = typeStyle(TypeStep.CAPTION))
            }
            // Only an item this household owns offers its reminder for editing.
            if (datesOnItems) {
                // The recurrence and quiet-hours lines show for any item whenever the list has
                // reminder dates, even where the edit button below is withheld.
                Text(reminderRecurrenceSummary(item.recurrence))
                if (item.bypassQuietHours == true) Text("Comes through quiet hours")
                if (item.ownedByUs) QuietButton(listReminderAction(item), onClick = { reminderItem = item })
            }
        }
        return
    }

    // This effect sits below the early returns, so closing an item's detail or the reminder editor
    // brings it back and runs `load` again.
    LaunchedEffect(listsVm) { listsVm.load() }
    // Refetches the list whenever the household's socket reports a list change.
    LaunchedEffect(list.householdId, list.id) {
        // The effect restarts when the household or list id changes, and its coroutine is
        // cancelled when it leaves composition. Both happen whenever a mode above replaces the
        // list.
        HouseholdSocket.watchLists(api.client, list.householdId) { refreshMatchingList(list, listsVm, it) }
    }
    // This effect sits below the early returns, so it is disposed each time the run, reminder or
    // item detail view replaces the list. That clears the aggregate's note then as well as on
    // leaving the screen, and it is set up again on return.
    DisposableEffect(Unit) { ClearNoteOnDispose(model) }

    // Once the detail has loaded, its icon is used even if that icon is null; the list's own icon
    // only fills in before loading. After a save the list is reloaded so the new icon comes
    // through `detail`.
    if (iconSheet) ListIconSheet(
        list = list,
        icon = if (detail != null) detail?.icon else list.icon,
        api = api,
        onDismiss = { iconSheet = false },
        onSaved = { scope.launch { listsVm.load() } }
    )

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp)
            ) {
                // Tapping the icon opens the sheet; `canEdit` passes the view model's write
                // permission to the button.
                ListIconButton(
                    icon = if (detail != null) detail?.icon else list.icon,
                    canEdit = listsVm.mayWrite,
                    onClick = { iconSheet = true }
                )
                Text(
                    text = detail?.title ?: list.title,
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    style = typeStyle(TypeStep.DISPLAY_SM)
                )
                // The favourite state comes from the loaded detail when there is one, otherwise
                // from the list passed in.
                FavoriteToggle(list, api, detail?.favorite ?: list.favorite)
            }
            // The server's count stands until the items have loaded.
            Text(
                "{count} open".replace("{count}", listOpenCount(state, list.openItems).toString()),
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION)
            )
            // The household name always comes from the list passed in, never from the loaded
            // detail.
            Text(list.household, color = colors.text2, style = typeStyle(TypeStep.CAPTION))
            // The kind is read from the loaded detail first, so the run offer can change once
            // loading finishes.
            if (GroceryRun.offered(detail?.kind ?: list.kind)) {
                GroceryRunControl(onOpen = { addingToRun = true })
            }

            val sharedFrom = listsVm.sharedFrom
            when {
                // The shared-list note is checked first. A list that is both shared and read-only
                // shows only the shared note, never the read-only one.
                sharedFrom != null -> NotePanel(
                    "Shared from {home}".replace("{home}", sharedFrom),
                    "This list belongs to {home}. You can read it here and change it there.".replace("{home}", sharedFrom)
                )
                !listsVm.canWrite -> NotePanel(
                    "On this list",
                    "You can read this household\u2019s lists. Changing them is not part of your seat."
                )
            }

            when {
                // A removed list reads as gone, not as an empty list.
                removed -> NotePanel(list.title, "This list has been removed.")
                else -> when (val s = state) {
                    is ListItemsState.Loading -> CircularProgressIndicator()
                    is ListItemsState.Empty -> Text(
                        "Nothing on this list yet.",
                        color = colors.text3,
                        style = typeStyle(TypeStep.BODY_SM)
                    )
                    is ListItemsState.Populated -> {
                        // Both splits keep the order of `s.items`. With every item checked, the
                        // open list is empty, and the "Nothing open" line shows above the Done
                        // section.
                        val open = s.items.filter { !it.checked }
                        val done = s.items.filter { it.checked }
                        SectionLabel("On this list")
                        if (open.isEmpty()) Text(
                            "Nothing open on this list.",
                            color = colors.text3,
                            style = typeStyle(TypeStep.BODY_SM)
                        )
                        // Each open item gets one row. The row is built as a lambda so the same
                        // row can sit inside a reminder panel or stand alone with a divider.
                        open.forEach { item ->
                            val row: @Composable () -> Unit = {
                                ListItemRow(
                                    item = item,
                                    mayWrite = listsVm.mayWrite,
                                    working = working,
                                    onOpen = { detailItem = item },
                                    onToggle = { scope.launch { if (item.checked) uncheckItem(listsVm, item) else checkItem(listsVm, item) } },
                                    onRemove = { confirmDelete = confirmDelete.ask(item.id) },
                                    showRemove = !datesOnItems
                                )
                            }
                            // When the list has reminder dates, the row's remove control is hidden
                            // through `showRemove`. The delete prompt below then cannot be opened
                            // from these rows.
                            if (datesOnItems) {
                                ReminderPanel {
                                    row()
                                    Text(reminderRecurrenceSummary(item.recurrence))
                                    if (item.bypassQuietHours == true) Text(
                                        "Comes through quiet hours",
                                        color = colors.text3,
                                        style = typeStyle(TypeStep.CAPTION)
                                    )
                                    if (item.ownedByUs) QuietButton(listReminderAction(item), onClick = { reminderItem = item })
                                }
                            } else {
                                row()
                                HorizontalDivider(color = colors.line)
                            }
                            // The prompt draws directly under the item whose id `confirmDelete` is
                            // asking about; the state holds at most that one id.
                            if (confirmDelete.isAskingAbout(item.id)) {
                                DeleteConfirmPrompt(
                                    body = item.body,
                                    enabled = !working,
                                    onConfirm = {
                                        confirmDelete = confirmDelete.confirm { scope.launch { listsVm.remove(item) } }
                                    },
                                    onCancel = { confirmDelete = confirmDelete.cancel() }
                                )
                            }
                        }
                        // The Done section, with its rows and the clear button, draws only when at
                        // least one item is checked.
                        if (done.isNotEmpty()) {
                            SectionLabel("Done")
                            // Checked items use the same row, reminder panel and delete prompt as
                            // open items; tapping the box here unchecks the item.
                            done.forEach { item ->
                                val row: @Composable () -> Unit = {
                                    ListItemRow(
                                        item = item,
                                        mayWrite = listsVm.mayWrite,
                                        working = working,
                                        onOpen = { detailItem = item },
                                        onToggle = { scope.launch { if (item.checked) uncheckItem(listsVm, item) else checkItem(listsVm, item) } },
                                        onRemove = { confirmDelete = confirmDelete.ask(item.id) },
                                        showRemove = !datesOnItems
                                    )
                                }
                                if (datesOnItems) {
                                    ReminderPanel {
                                        row()
                                        Text(reminderRecurrenceSummary(item.recurrence))
                                        if (item.bypassQuietHours == true) Text(
                                            "Comes through quiet hours",
                                            color = colors.text3,
                                            style = typeStyle(TypeStep.CAPTION)
                                        )
                                        if (item.ownedByUs) QuietButton(listReminderAction(item), onClick = { reminderItem = item })
                                    }
                                } else {
                                    row()
                                    HorizontalDivider(color = colors.line)
                                }
                                if (confirmDelete.isAskingAbout(item.id)) {
                                    DeleteConfirmPrompt(
                                        body = item.body,
                                        enabled = !working,
                                        onConfirm = {
                                            confirmDelete = confirmDelete.confirm { scope.launch { listsVm.remove(item) } }
                                        },
                                        onCancel = { confirmDelete = confirmDelete.cancel() }
                                    )
                                }
                            }
                            // The clear button needs write permission and sits only under the Done
                            // section, so it appears only when something is checked.
                            if (listsVm.mayWrite) DeleteConfirmButton(
                                label = "Clear the list",
                                body = "Done",
                                enabled = !working,
                                onConfirm = { scope.launch { listsVm.clear() } }
                            )
                        }
                    }
                    is ListItemsState.Unavailable -> NotePanel(
                        "The server has no list items yet",
                        "The server has no route for list items yet."
                    )
                    is ListItemsState.Error -> EmptyState("That did not load.", s.message)
                }
            }

            // Write controls only where this seat may change the list and it still exists.
            if (listsVm.mayWrite && !removed) {
                // The draft is a single string; any splitting into lines is left to the view
                // model's `add`.
                TextField(
                    label = "Add to this list",
                    value = draft,
                    onValueChange = { draft = it },
                    placeholder = AssistantCopy.render("One thing per line. {assistant} sees it the moment it lands.", assistantName)
                )
                // The extra fields this list asks for when adding an item.
                ListComposeFields(
                    fields = detail?.composerFields.orEmpty(),
                    values = fieldDrafts,
                    onChange = { slug, value -> fieldDrafts = fieldDrafts + (slug to value) }
                )
                // Add is enabled by a non-blank draft alone; empty compose fields do not block it.
                // The draft and field values are copied before both inputs are reset, so the
                // launched `add` gets what was typed. The inputs are empty again before the
                // request finishes.
                PrimaryButton(
                    "Add",
                    enabled = !working && draft.isNotBlank(),
                    onClick = {
                        val text = draft
                        val values = fieldDrafts
                        draft = ""
                        fieldDrafts = emptyMap()
                        scope.launch { listsVm.add(text, values) }
                    }
                )

                SectionLabel("This list")
                // The hint shows the current title, from the loaded detail when there is one.
                TextField(
                    label = "Rename this list",
                    value = rename,
                    onValueChange = { rename = it },
                    hint = detail?.title ?: list.title
                )
                Text(
                    "Rename",
                    color = colors.accentText,
                    style = typeStyle(TypeStep.LABEL),
                    modifier = Modifier
                        .sizeIn(minHeight = colors.hitMin.dp)
                        .clickable(
                            enabled = !working && rename.isNotBlank()
                        ) {
                            // The name is captured before the field is cleared, so the launched
                            // rename uses the typed value rather than the empty field.
                            val name = rename
                            rename = ""
                            scope.launch { listsVm.rename(name) }
                        }
                )
                // `onClose` is handed to the removal helper rather than called here, so this
                // screen does not close itself directly.
                DeleteConfirmButton(
                    label = "Remove this list",
                    body = "Everything on it goes with it.",
                    enabled = !working,
                    onConfirm = { scope.launch { removeListAndNotify(listsVm, onClose) } }
                )
            }

            // The view model's note and the aggregate's note are separate flows. Both panels can
            // show at once, each titled with the list title.
            if (note.isNotEmpty()) NotePanel(list.title, note)
            if (aggregateNote.isNotEmpty()) NotePanel(list.title, aggregateNote)
        }
    }
}

/**
 * The count of a list's open items: counted from the loaded items once they are there,
 * otherwise the count the server reported.
 */
fun listOpenCount(state: ListItemsState, reported: Int): Int = when (state) {
    is ListItemsState.Populated -> state.items.count { !it.checked }
    else -> reported
}

/** The item's body, with its trimmed quantity after a middle dot when there is one. */
fun listItemLine(item: ListItem): String {
    // A null quantity or one of only spaces becomes empty, and the line is the body alone. For
    // example, body "Milk" with quantity " 2 L " gives "Milk · 2 L".
    val quantity = item.quantity?.trim().orEmpty()
    return if (quantity.isEmpty()) item.body else "${item.body} \u00b7 $quantity"
}

/** "Added <when> by <who>", or just the when when no adder name is known. */
fun listAddedLine(item: ListItem): String {
    // `createdAt` is passed as is to `alertWhen`, which produces the time text placed in the line.
    val ago = alertWhen(item.createdAt)
    val by = item.addedBy?.name
    // `{when}` is replaced first and `{who}` second. With no adder name the shorter template is
    // used and `by` is never read.
    return if (by == null) "Added {when}".replace("{when}", ago)
    else "Added {when} by {who}".replace("{when}", ago).replace("{who}", by)
}

/** One list row: a check box, the item's text, and an optional remove control. */
@Composable
fun ListItemRow(
    item: ListItem,
    mayWrite: Boolean,
    working: Boolean,
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    onRemove: () -> Unit,
    showRemove: Boolean = true
) {
    val colors = LocalTheme.current
    // The outer row keeps at least the theme's minimum hit height. It holds the item area and, at
    // its end, the optional remove text.
    Row(
        horizontalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = colors.hitMin.dp)
    ) {
        // The weighted inner row takes all width the remove control leaves. The check box and the
        // text column can then each be tapped separately.
        Row(
            horizontalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = colors.space.s2.dp)
        ) {
            // The check box toggles only; a tap on the text opens the item instead.
            Box(
                modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .semantics {
                        // For an unchecked item with body "Milk" this reads "Mark complete: Milk",
                        // and "Mark incomplete: Milk" once checked.
                        contentDescription = if (item.checked) {
                            "Mark incomplete"
                        } else {
                            "Mark complete"
                        } + ": " + item.body
                    }
                    .toggleable(
                        value = item.checked,
                        enabled = mayWrite && !working,
                        role = Role.Checkbox,
                        onValueChange = { onToggle() }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The visible 22 dp square is filled and outlined in the accent colour when
                // checked, and outlined in the line colour on the ground colour when not.
                Box(
                    modifier = Modifier
                        .size(BOX_SIDE.dp)
                        .background(
                            if (item.checked) colors.accentSolid else colors.ground,
                            RoundedCornerShape(BOX_RADIUS.dp)
                        )
                        .border(2.dp, if (item.checked) colors.accentSolid else colors.line, RoundedCornerShape(BOX_RADIUS.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The tick only draws for a checked item; an unchecked box stays empty.
                    if (item.checked) CheckIcon(tint = colors.onAccent, size = 16.dp)
                }
            }

            // The text column opens the item's detail.
            Column(
                verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
                modifier = Modifier
                    .weight(1f)
                    .sizeIn(minHeight = 48.dp)
                    .clickable(onClick = onOpen)
            ) {
                // A checked item's text is dimmed and struck through; the text comes from
                // `listItemLine`, so the quantity shows here too.
                Text(
                    text = listItemLine(item),
                    color = if (item.checked) colors.text3 else colors.text,
                    textDecoration = if (item.checked) TextDecoration.LineThrough else null,
                    style = typeStyle(TypeStep.BODY)
                )
                (item.nextOccurrenceAt ?: item.dueAt)?.let {
                    Text(reminderDueSummary(it), color = colors.text3, style = typeStyle(TypeStep.CAPTION))
                }
                // A null note becomes empty and is skipped. Any non-empty note is drawn, including
                // one of only spaces; the detail view instead needs `isNotBlank`.
                val note = item.note ?: ""
                if (note.isNotEmpty()) {
                    Text(note, color = colors.text3, style = typeStyle(TypeStep.CAPTION))
                }
                // Uses the caption step by default, smaller than the item text above.
                ListValueLines(item.values.orEmpty())
                // An item from another household names that household.
                val ownerHousehold = item.ownerHousehold
                if (!item.ownedByUs && ownerHousehold != null) Text(
                    "From {home}".replace("{home}", ownerHousehold),
                    color = colors.text2,
                    style = typeStyle(TypeStep.CAPTION)
                )
            }
        }

        // The remove control, held while a write is in flight.
        if (mayWrite && showRemove) Text(
            "Remove",
            color = colors.text3,
            style = typeStyle(TypeStep.CAPTION),
            modifier = Modifier
                .sizeIn(minWidth = colors.hitMin.dp, minHeight = colors.hitMin.dp)
                .clickable(enabled = !working) { onRemove() }
                .padding(vertical = colors.space.s2.dp)
        )
    }
}

/** A list item's field values as label and value lines; values without a line are skipped. */
@Composable
fun ListValueLines(
    values: List<ListFieldValue>,
    step: TypeStep = TypeStep.CAPTION
) {
    val colors = LocalTheme.current
    // Each value goes through `ListFieldKinds.line`. A null result skips that value entirely,
    // label included, and moves on to the next one.
    values.forEach { value ->
        val shown = ListFieldKinds.line(value) ?: return@forEach
        Row(horizontalArrangement = Arrangement.spacedBy(colors.space.s1.dp)) {
            Text(value.label, color = colors.text3, style = typeStyle(step))
            // Masked values draw in the dimmer `text3` colour; others draw in `text2`.
            Text(
                shown,
                color = if (value.masked) colors.text3 else colors.text2,
                style = typeStyle(step)
            )
        }
    }
}

/** The list's compose fields. A select field without options draws as a plain text field. */
@Composable
fun ListComposeFields(
    fields: List<ListField>,
    values: Map<String, String>,
    onChange: (slug: String, value: String) -> Unit
) {
    fields.forEach { field ->
        val options = field.options.orEmpty()
        // Only a select field that has at least one option gets the picker. A select with no
        // options, and every other kind, falls through to a text field.
        if (field.kind == "select" && options.isNotEmpty()) {
            ChoiceRow(
                label = field.label,
                chosen = values[field.slug].orEmpty(),
                options = options,
                onChoose = { onChange(field.slug, it) }
            )
        } else {
            // A date field only gets a format placeholder; the value stays the raw typed string,
            // with no parsing or checking here.
            TextField(
                label = field.label,
                value = values[field.slug].orEmpty(),
                onValueChange = { onChange(field.slug, it) },
                placeholder = if (field.kind == "date") "YYYY-MM-DD" else null
            )
        }
    }
}

/** The picker row for a select field: tap to open a menu of its options. */
@Composable
fun ChoiceRow(
    label: String,
    chosen: String,
    options: List<String>,
    onChoose: (String) -> Unit
) {
    val colors = LocalTheme.current
    // Each picker keeps its own open flag, so opening one field's menu does not open another's.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The whole row opens the menu. Semantics report the label as its description and the
        // chosen value as its state, which is empty until something is picked.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = colors.hitMin.dp)
                .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
                .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
                .clickable(role = Role.Button) { open = true }
                .semantics {
                    contentDescription = label
                    stateDescription = chosen
                }
                .padding(horizontal = colors.space.s3.dp),
            horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                label,
                color = colors.text2,
                style = typeStyle(TypeStep.LABEL),
                modifier = Modifier.weight(1f)
            )
            Text(chosen, color = colors.text, style = typeStyle(TypeStep.BODY))
            ChevronIcon(tint = colors.text3)
        }
        // The menu is anchored in the same `Box` as the row. Choosing an option closes the menu
        // first, then reports the choice by value.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { open = false; onChoose(option) })
            }
        }
    }
}

/** The grocery run entry and its explanation. */
@Composable
fun GroceryRunControl(onOpen: () -> Unit) {
    val colors = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp)) {
        // The button only calls `onOpen`; the caller decides what planning a run opens.
        QuietButton("Plan a grocery run", onClick = { onOpen() })
        Text(
            "Opens a conversation with a draft asking for stores near you, in General unless a thread was chosen for this list. Nothing is sent until you send it.",
            color = colors.text3,
            style = typeStyle(TypeStep.CAPTION)
        )
    }
}

/** "Add a reminder" before the item has a due time, "Edit reminder" after. */
fun listReminderAction(item: ListItem): String =
    if (item.dueAt == null) "Add a reminder" else "Edit reminder"
