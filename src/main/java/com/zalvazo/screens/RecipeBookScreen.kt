/*
 * Shows one recipe-book list and lets its users act on it. Book content and recipe actions go
 * through a RecipeBookViewModel, while renaming and removing the list go through a
 * ListItemsViewModel. Both models are remembered per list id, and the screen redraws from the
 * state flows they expose. Tapping a row with its own recipe id replaces the screen with
 * RecipeScreen until back is pressed. Taking a recipe out first records a pending confirmation for
 * that row. Notes from both models are shown at the bottom.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.EmptyState
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.TextField
import com.zalvazo.net.AggregateList
import com.zalvazo.net.ListsApi
import com.zalvazo.net.RecipeBook
import com.zalvazo.net.RecipeBooksApi
import com.zalvazo.net.RecipeEntry
import com.zalvazo.net.RecipeLayout
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Inside one recipe book: its recipes, adding one from a link, and renaming or
 * removing the list it belongs to.
 */
@Composable
fun RecipeBookScreen(list: AggregateList, api: ListsApi, onDeleted: (() -> Unit)? = null) {
    val t = localTheme.current
    // The books API reuses the list API's client. It is remembered per api, so a new api rebuilds
    // it, and through the key below it also rebuilds the book model.
    val recipeBooks = remember(api) { RecipeBooksApi(api.client) }
    // Keyed by list id, so opening another list gives a fresh model, and LaunchedEffect(books)
    // then loads that model once.
    val books = remember(recipeBooks, list.id) {
        RecipeBookViewModel(recipeBooks, list.householdId, list.id, list.canWrite)
    }
    // sharedFrom is passed only for shared lists. For a list of our own it is null.
    val entryList = remember(api, list.id) {
        ListItemsViewModel(
            api, list.householdId, list.id, list.canWrite,
            sharedFrom = if (list.shared) list.ownerHousehold else null,
        )
    }
    // Each collectAsState subscription makes this composable redraw when that flow emits.
    val state by books.state.collectAsState()
    val book by books.book.collectAsState()
    val others by books.otherBooks.collectAsState()
    val bookNote by books.note.collectAsState()
    val working by books.working.collectAsState()
    val listNote by entryList.note.collectAsState()
    val listWorking by entryList.working.collectAsState()
    val listRemoved by entryList.removed.collectAsState()

    var link by remember { mutableStateOf("") }
    var renameTo by remember { mutableStateOf("") }
    // Holds which item id is waiting for a yes or no. ask, confirm and cancel return a new value
    // that is assigned back here, so Compose sees the change.
    var removing by remember { mutableStateOf(DeleteConfirmation<String>()) }
    // The entry the user tapped, or null while the book itself is showing.
    var opened by remember { mutableStateOf<RecipeEntry?>(null) }
    val scope = rememberCoroutineScope()

    // An opened recipe with a recipe of its own replaces this screen until back is pressed.
    opened?.let { entry ->
        val linkedRecipeId = entry.recipeId
        // An entry without a recipe id falls through and the book keeps rendering. EntryRow never
        // makes such rows clickable anyway.
        if (linkedRecipeId != null) {
            BackHandler { opened = null }
            RecipeScreen(recipeBooks, list.householdId, linkedRecipeId, entry.title) { opened = null }
            // Returning here drops the LaunchedEffect below from composition. When opened goes
            // back to null it re-enters, so load runs again and the book is refreshed after
            // viewing a recipe.
            return
        }
    }

    // Runs once for each model instance while it stays in composition.
    LaunchedEffect(books) { books.load() }

    // Until the book has loaded, the list's own title stands in for the heading.
    val title = book?.title ?: list.title
    // A null book counts as ours here, because `!= false` accepts both null and true. For example,
    // canWrite=true with book not yet loaded gives editable=true; ownedByUs=false gives false.
    val editable = books.canWrite && book?.ownedByUs != false

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
            // The book's own mark leads the heading.
            Row(horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp), verticalAlignment = Alignment.Top) {
                // The icon is cleared from semantics, so screen readers skip the decorative mark
                // and read only the title.
                Text(
                    text = RecipeLayout.icon(book),
                    style = typeStyle(TypeStep.DISPLAY_SM),
                    modifier = Modifier.clearAndSetSemantics {},
                )
                // weight(1f) gives the title all width left after the icon, so a long title wraps
                // instead of pushing the icon away.
                Text(
                    text = title,
                    style = typeStyle(TypeStep.DISPLAY_SM),
                    color = t.text,
                    modifier = Modifier.weight(1f),
                )
            }
            // The middle dot separates the kind of list from the household name.
            Text(
                text = "Recipe book \u00B7 ${list.household}",
                style = typeStyle(TypeStep.CAPTION),
                color = t.text2,
            )
        }

        // Only one of the two notes shows at a time.
        val owner = if (book?.ownedByUs == false) book?.ownerHousehold ?: list.ownerHousehold else null
        // owner is set only when the book is known to belong elsewhere. It prefers the book's
        // ownerHousehold over the list's. The shared note wins over the read-only note.
        if (owner != null) {
            // The {home} placeholder is filled by plain string replacement.
            NotePanel(
                title = "Shared from {home}".replace("{home}", owner),
                body = "This list belongs to {home}. You can read it here and change it there.".replace("{home}", owner),
            )
        } else if (!books.canWrite) {
            NotePanel(
                title = title,
                body = "You can read this household\u2019s lists. Changing them is not part of your seat.",
            )
        }

        when {
            // The list itself is gone, so nothing else of it is shown.
            listRemoved -> NotePanel(title = title, body = "This list has been removed.")
            else -> {
                // Binding state to s lets the Populated and Error branches read their fields
                // through a smart cast.
                when (val s = state) {
                    RecipeBookState.Loading -> Box(
                        Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = t.accent) }
                    // Readers who cannot edit get an empty body, since the hint about pasting a
                    // link would not apply to them.
                    RecipeBookState.Empty -> EmptyState(
                        title = "Nothing in this book yet.",
                        body = if (editable) "Paste a link to a recipe page below and it lands here." else "",
                    )
                    is RecipeBookState.Populated -> {
                        SectionLabel("Recipes")
                        // Each entry gets its row, then its confirmation prompt if asked, then a
                        // divider. The move and copy indexes refer to positions in others, the
                        // same order as the titles passed in.
                        s.entries.forEach { entry ->
                            EntryRow(
                                entry = entry,
                                editable = editable,
                                busy = working,
                                others = others.map { it.title },
                                onOpen = { opened = entry },
                                onMove = { index ->
                                    scope.launch { books.move(entry, others[index]) }
                                },
                                onCopy = { index ->
                                    scope.launch { books.copy(entry, others[index]) }
                                },
                                onRemove = {
                                    removing = removing.ask(entry.itemId)
                                },
                            )
                            // Only the row whose itemId matches the pending confirmation shows the
                            // prompt, so at most one prompt is open.
                            if (removing.isAskingAbout(entry.itemId)) {
                                // confirm runs the given block, which launches the removal, and
                                // returns the cleared state that is stored back.
                                DeleteConfirmPrompt(
                                    title = "Take {title} out of this book?".replace("{title}", entry.title),
                                    body = "The recipe stays in the household and in any other book it is in.",
                                    confirmLabel = "Take it out",
                                    enabled = !working,
                                    onConfirm = {
                                        removing = removing.confirm { scope.launch { books.remove(entry) } }
                                    },
                                    onCancel = { removing = removing.cancel() },
                                )
                            }
                            HorizontalDivider(color = t.line)
                        }
                    }
                    RecipeBookState.Missing -> NotePanel(
                        title = title,
                        body = "This recipe book is no longer here.",
                    )
                    RecipeBookState.Refused -> NotePanel(
                        title = title,
                        body = "This household has not given your seat its lists.",
                    )
                    // Shown when the model reports the server lacks the needed route.
                    RecipeBookState.Unavailable -> NotePanel(
                        title = "The server has no threads yet",
                        body = "The server has no route for threads yet.",
                    )
                    is RecipeBookState.Error -> EmptyState(title = "That did not load.", body = s.message)
                }

                // The editing controls stay unless the book itself is gone.
                if (editable && state != RecipeBookState.Missing) {
                    // This section is shown only when editing is allowed and the book has not gone
                    // Missing.
                    Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
                        SectionLabel("Add from a link")
                        TextField(
                            label = "Recipe link",
                            value = link,
                            onValueChange = { link = it },
                            hint = "The address of a recipe page, starting with https://",
                        )
                        // The link is copied into pasted before launching, so typing during the
                        // import does not change what is sent. The field is cleared only when
                        // importRecipe returns true, so a failed import keeps the text.
                        PrimaryButton(
                            label = "Add recipe",
                            loading = working,
                            enabled = !working && link.isNotBlank(),
                            onClick = {
                                val pasted = link
                                scope.launch { if (books.importRecipe(pasted)) link = "" }
                            },
                        )
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
                        SectionLabel("This list")
                        TextField(
                            label = "Rename this list",
                            value = renameTo,
                            onValueChange = { renameTo = it },
                            placeholder = title,
                        )
                        // The field clears at once. After the rename finishes, the book is
                        // reloaded, because the heading reads the book's title first.
                        QuietButton(
                            title = "Rename",
                            enabled = !listWorking && renameTo.isNotBlank(),
                            onClick = {
                                val next = renameTo
                                renameTo = ""
                                scope.launch {
                                    // rename and then load run in order inside one coroutine, so
                                    // the reload sees the new name.
                                    entryList.rename(next)
                                    books.load()
                                }
                            },
                        )
                        // The list model removes the list, and onDeleted, which may be null, is
                        // handed to removeListAndNotify.
                        DeleteConfirmButton(
                            label = "Remove this list",
                            body = "Everything on it goes with it.",
                            enabled = !listWorking,
                            onConfirm = { scope.launch { removeListAndNotify(entryList, onDeleted) } },
                        )
                    }
                }
            }
        }

        // Notes from the book and from the list come below everything else.
        if (bookNote.isNotEmpty()) NotePanel(title = title, body = bookNote)

        // Both notes can appear together, with the book's note above the list's.
        if (listNote.isNotEmpty()) NotePanel(title = title, body = listNote)
    }
}

/**
 * One recipe row. When the book is editable it carries a menu to move, copy or
 * take the recipe out.
 */
@Composable
private fun EntryRow(
    entry: RecipeEntry,
    editable: Boolean,
    busy: Boolean,
    others: List<String>,
    onOpen: () -> Unit,
    onMove: (Int) -> Unit,
    onCopy: (Int) -> Unit,
    onRemove: () -> Unit,
) {
    val t = localTheme.current
    // Rows without a recipe id of their own do not open here.
    val keptElsewhere = entry.recipeId == null
    // Each row has its own menu flag, remembered for as long as that row stays in composition.
    val menuOpen = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = t.space.s2.dp),
        horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only rows with a recipe id get the click handler. The minimum height keeps the tap
        // target at the theme's hit size.
        Row(
            modifier = Modifier
                .weight(1f)
                .sizeIn(minHeight = t.hitMin.dp)
                .then(if (keptElsewhere) Modifier else Modifier.clickable(role = Role.Button, onClick = onOpen)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(t.space.s1.dp), horizontalAlignment = Alignment.Start) {
                Text(entry.title, style = typeStyle(TypeStep.TITLE), color = t.text)
                // Rows kept elsewhere show a fixed explanation. Other rows show
                // RecipeLayout.entryLine, and no caption at all when that returns null.
                if (keptElsewhere) {
                    Text(
                        text = "Kept by the household that owns this book, so it opens there.",
                        style = typeStyle(TypeStep.CAPTION),
                        color = t.text3,
                    )
                } else RecipeLayout.entryLine(entry)?.let { line ->
                    Text(line, style = typeStyle(TypeStep.CAPTION), color = t.text3)
                }
            }
            // The chevron appears only on rows that open, which matches the clickable rule above.
            if (!keptElsewhere) ChevronIcon()
        }

        // While the book is busy the menu button stops taking taps. Its description names the
        // entry, because the glyph has no text.
        if (editable) Box(
            modifier = Modifier
                .sizeIn(minWidth = t.hitMin.dp, minHeight = t.hitMin.dp)
                .clickable(enabled = !busy, role = Role.Button) { menuOpen.value = true }
                .semantics { contentDescription = "More for {title}".replace("{title}", entry.title) },
            contentAlignment = Alignment.Center,
        ) {
            GlyphIcon(Glyph.MORE, size = GlyphSize.SMALL, tint = t.text2)

            // The menu is declared inside the button's Box, so it opens anchored to that button.
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                // Rows that do not open can only be taken out.
                if (!keptElsewhere) {
                    // With no other books, a disabled item explains why there are no move or copy
                    // choices.
                    if (others.isEmpty()) DropdownMenuItem(
                        text = { Text("Nowhere to send it") },
                        onClick = { menuOpen.value = false },
                        enabled = false,
                    )
                    // index is the position in others and is passed back unchanged, so the caller
                    // must use the same order.
                    others.forEachIndexed { index, name ->
                        DropdownMenuItem(
                            text = { Text("Move to {book}".replace("{book}", name)) },
                            onClick = { menuOpen.value = false; onMove(index) },
                        )
                    }
                    others.forEachIndexed { index, name ->
                        DropdownMenuItem(
                            text = { Text("Copy to {book}".replace("{book}", name)) },
                            onClick = { menuOpen.value = false; onCopy(index) },
                        )
                    }
                }
                // Taking the recipe out is offered on every row, including rows that do not open
                // here.
                DropdownMenuItem(
                    text = { Text("Take out of this book", color = t.danger) },
                    onClick = { menuOpen.value = false; onRemove() },
                )
            }
        }
    }
}
