/*
 * Shows the lists linked to one chat thread of a household and lets the user open, unlink, link or
 * create them. A single page value fetched from the thread-lists API drives the screen. Every
 * change calls the API and then refresh(), so the page is reloaded rather than patched locally.
 * Shared busy and error state disable controls while a request runs and hold the last failure
 * message. Selecting a list replaces the whole screen with ListDetailScreen until back or the
 * header button clears the selection.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Modifier
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.net.AggregateList
import com.zalvazo.net.ThreadLinkedList
import com.zalvazo.net.ThreadListPage
import com.zalvazo.theme.Mode
import com.zalvazo.theme.ZalvazoTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Linked lists for a chat thread. */
@Composable
fun ThreadListsScreen(model: ConversationViewModel, onBack: () -> Unit) {
    // The three APIs are remembered per model, so recompositions reuse them and a different model
    // builds new ones.
    val api = remember(model) { model.threadListsApi }
    val editableListsApi = remember(model) { model.linkedListModel() }
    val listsApi = remember(model) { model.listsApi }
    // thread is collected as state, so refresh() reads whichever thread id is current at the
    // moment it runs.
    val thread by model.thread.collectAsState()
    val household = model.household
    val scope = rememberCoroutineScope()
    // Page, selection and draft name are keyed to the model and reset when a different model
    // arrives; busy, error, linkTarget and deleteConfirm are remembered without a key and survive
    // that change.
    var page by remember(model) { mutableStateOf<ThreadListPage?>(null) }
    var selectedList by remember(model) { mutableStateOf<ThreadLinkedList?>(null) }
    var newListName by remember(model) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the id of the list whose link request is in flight, or null; it locks the name field
    // and switches the create button's label.
    var linkTarget by remember { mutableStateOf<String?>(null) }
    // Tracks which list id, if any, is waiting for unlink confirmation.
    var deleteConfirm by remember { mutableStateOf(DeleteConfirmation<String>()) }

    // Replaces the whole page with a fresh fetch; if the call throws, the assignment never happens
    // and the previous page stays on screen.
    suspend fun refresh() {
        page = api.page(household.id, thread.id)
    }

    // Runs the first load once per model. CancellationException is rethrown so that leaving the
    // composition cancels the coroutine instead of showing error text; any other exception becomes
    // the message shown under the header.
    LaunchedEffect(model) {
        busy = true
        try {
            refresh()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            error = "Could not update the linked lists. Try again."
        } finally {
            // finally clears busy on success, failure and cancellation alike, so controls are
            // never left disabled.
            busy = false
        }
    }
    // Back closes an open list first, otherwise leaves the screen.
    BackHandler {
        if (selectedList != null) selectedList = null else onBack()
    }

    ZalvazoTheme(Mode.HOUSEHOLD) {
        // While a list is selected only its detail view renders, and the return below skips the
        // thread page entirely.
        selectedList?.let { list ->
            Column {
                TextButton(onClick = { selectedList = null }) { Text("‹ Threads") }
                Box(modifier = Modifier.weight(1f)) {
                    // The thread entry is mapped into the AggregateList shape the detail view
                    // takes, with household fields from the current household and shared as the
                    // inverse of ownedByUs, so a list with ownedByUs false arrives as shared =
                    // true.
                    ListDetailScreen(
                        editableListsApi,
                        AggregateList(
                            id = list.id,
                            householdId = household.id,
                            household = household.name,
                            ownerHousehold = list.ownerHousehold,
                            shared = !list.ownedByUs,
                            title = list.title,
                            kind = list.kind,
                            openItems = list.openItems,
                            canWrite = list.canWrite,
                        ),
                        assistantName = model.assistantName,
                        api = listsApi,
                    )
                }
            }
            return@ZalvazoTheme
        }
        ScreenView {
            TextButton(onClick = onBack) { Text("‹ Threads") }
            SectionLabel("Lists")
            Text("Linked lists are shared with this home. Linking one does not change who can see or edit it.")
            if (busy) CircularProgressIndicator()
            error?.let { Text(it) }
            // page is read once into current so the null check and everything below it see the
            // same value.
            page.let { current ->
                if (current == null) {
                    // With no page loaded, Retry appears only while no request is running; it
                    // repeats the initial load after clearing the old error.
                    if (!busy) {
                        TextButton(onClick = {
                            scope.launch {
                                busy = true
                                error = null
                                try {
                                    refresh()
                                } catch (cause: CancellationException) {
                                    throw cause
                                } catch (_: Exception) {
                                    error = "Could not update the linked lists. Try again."
                                } finally {
                                    busy = false
                                }
                            }
                        }) {
                            Text("Retry")
                        }
                    }
                    // Stops here so nothing else on the thread page is drawn without a loaded
                    // page.
                    return@let
                }
                if (current.lists.isEmpty()) {
                    Text("No lists are linked to this thread.")
                }
                current.lists.forEach { list ->
                    ReminderPanel {
                        TextButton(onClick = { selectedList = list }) { Text(list.title) }
                        // Fills the template with the open count, so 3 open items shows as "3
                        // open".
                        Text("{count} open".replace("{count}", list.openItems.toString()))
                        // Unlink controls need canLink; the confirmation prompt replaces the
                        // Unlink button only for the list whose id is pending.
                        if (current.canLink && deleteConfirm.isAskingAbout(list.id)) {
                            DeleteConfirmPrompt(
                                "Remove this link from the thread? The home list and its items will remain.",
                                list.title,
                                "Unlink list",
                                enabled = !busy,
                                onConfirm = {
                                    deleteConfirm = deleteConfirm.confirm { confirmedId ->
                                        scope.launch {
                                            busy = true
                                            error = null
                                            try {
                                                // The unlink must succeed before refresh runs; if it
                                                // throws, the page is not reloaded and the unlink
                                                // error is shown.
                                                api.unlink(household.id, thread.id, confirmedId)
                                                refresh()
                                            } catch (cause: CancellationException) {
                                                throw cause
                                            } catch (_: Exception) {
                                                error = "This thread could not be unlinked. Try again."
                                            } finally {
                                                busy = false
                                            }
                                        }
                                    }
                                },
                                onCancel = { deleteConfirm = deleteConfirm.cancel() },
                            )
                        } else if (current.canLink) {
                            TextButton(onClick = { deleteConfirm = deleteConfirm.ask(list.id) }, enabled = !busy) {
                                Text("Unlink")
                            }
                        }
                    }
                }
                if (current.canLink) {
                    SectionLabel("Link an existing list")
                    // Offers only lists not already linked, matched by id: available A, B and C
                    // with B linked shows buttons for A and C.
                    current.availableLists.filter { available -> current.lists.none { it.id == available.id } }
                        .forEach { available ->
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        busy = true
                                        // linkTarget is set for the length of this request and
                                        // cleared again in finally.
                                        linkTarget = available.id
                                        error = null
                                        try {
                                            api.link(household.id, thread.id, available.id)
                                            refresh()
                                        } catch (cause: CancellationException) {
                                            throw cause
                                        } catch (_: Exception) {
                                            error = "This list could not be linked. Try again."
                                        } finally {
                                            busy = false
                                            linkTarget = null
                                        }
                                    }
                                }, enabled = !busy,
                            ) { Text(available.title) }
                        }
                }
                if (current.canCreate) {
                    ReminderPanel {
                        SectionLabel("Create a list")
                        // Typed input is cut to 200 characters, and editing is blocked while any
                        // request or link is running.
                        OutlinedTextField(
                            value = newListName,
                            onValueChange = { newListName = it.take(200) },
                            enabled = !busy && linkTarget == null,
                            label = { Text("Name") },
                        )
                        // Enabled only when idle and the name has non-blank text, so a name of
                        // only spaces cannot be sent.
                        TextButton(
                            onClick = {
                                scope.launch {
                                    busy = true
                                    error = null
                                    try {
                                        // The trimmed name creates the list and the draft is
                                        // cleared before the returned id is linked to the thread;
                                        // if either call throws, refresh is skipped and the
                                        // creation error is shown.
                                        val createdId = api.create(household.id, newListName.trim())
                                        newListName = ""
                                        api.link(household.id, thread.id, createdId)
                                        refresh()
                                    } catch (cause: CancellationException) {
                                        throw cause
                                    } catch (_: Exception) {
                                        error = "This list could not be created. Try again."
                                    } finally {
                                        busy = false
                                    }
                                }
                            }, enabled = !busy && newListName.isNotBlank(),
                        ) { Text(if (linkTarget == null) "Create a list" else "Link list") }
                    }
                }
            }
        }
    }
}
