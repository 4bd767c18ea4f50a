/*
 * Shows one thread's settings and edits them: name, who can see it, and the assistant's mode, all
 * read from the view model's state flows and changed only through its callbacks. Save runs
 * model.save() in a coroutine, and the save state that comes back sets the button, the error text
 * and the saved note. Delete takes two steps: this screen's dialog, then typedDelete, and the
 * screen leaves through onDeleted only when the model reports success.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ChatHead
import com.zalvazo.components.Legend
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.RadioRow
import com.zalvazo.components.TextField
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ChatApi
import com.zalvazo.theme.Mode
import com.zalvazo.theme.ZalvazoTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/**
 * The thread, changed after it exists - the same three choices a new thread
 * asks for, over a thread that already does.
 */
@Composable
fun ThreadSettingsScreen(model: ThreadSettingsViewModel, onBack: () -> Unit,onDeleted:()->Unit = onBack) {
    // typedDelete is handed a label and a block, and the block is what starts the deletion, so
    // nothing is deleted from this screen except through it.
    val typedDelete = rememberTypedDelete()
    var showDeleteDialog by remember { mutableStateOf(false) }

    val thread by model.thread.collectAsState()
    val saveState by model.state.collectAsState()
    val title by model.title.collectAsState()
    val modeLabel by model.mode.collectAsState()
    val visibility by model.visibility.collectAsState()
    val scope = rememberCoroutineScope()

    // The dialog is built outside the ZalvazoTheme block below, so the household theme from that
    // block does not apply to it.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("Delete this conversation?") },
            text = { Text("This can't be undone. Every message will be deleted.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    typedDelete("Delete conversation") {
                        // The scope comes from rememberCoroutineScope, so a delete still running
                        // when this screen leaves composition is cancelled. If deleteConversation
                        // returns false, the user stays here; onDeleted defaults to onBack.
                        scope.launch {
                            if (model.deleteConversation()) onDeleted()
                        }
                    }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("Cancel") }
            },
        )
    }

    ZalvazoTheme(Mode.HOUSEHOLD) {
        val household = localTheme.current
        // null when the visibility is not known yet, so neither row is selected
        val isPrivate = ChatApi.threadIsPrivate(visibility)

        // The household theme's ground colour fills the whole screen, and its spacing steps set
        // the padding and gaps below.
        Column(Modifier.fillMaxSize().background(household.ground)) {
            ChatHead(threadTitle(thread), "Thread settings", onBack)

            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(household.space.s4.dp),
                verticalArrangement = Arrangement.spacedBy(household.space.s4.dp),
            ) {
                Text(
                    AssistantCopy.render(
                        "The same choices a new thread gets, over one that already exists.",
                        model.assistantName,
                    ),
                    color = household.text2,
                    style = typeStyle(TypeStep.BODY_SM),
                )

                Legend("Name")
                // Each keystroke goes to titleChanged, and the field only shows the new text once
                // the title flow sends it back.
                TextField("Thread name", title, model::titleChanged)

                Legend("Who can see it")
                Column(verticalArrangement = Arrangement.spacedBy(household.space.s2.dp)) {
                    // The rows hand the model the literal strings "public" and "private";
                    // comparing the nullable isPrivate with == false or == true keeps both rows
                    // unselected while it is null.
                    RadioRow(
                        "Everyone in the household",
                        "Anybody here can open it and read what was said.",
                        isPrivate == false,
                    ) { model.visibilityPicked("public") }
                    // The fourth argument is the extra line about keeping one person, shown only
                    // with the private row.
                    RadioRow(
                        "Only the people in it",
                        "Nobody else can open it, and it does not appear in their list.",
                        isPrivate == true,
                        "A private thread has to keep at least one person in it.",
                    ) { model.visibilityPicked("private") }
                }

                Legend(AssistantCopy.render("{assistant} in this thread", model.assistantName))
                // The mode rows get the raw mode label from the flow, and each pick goes straight
                // to modePicked.
                ThreadModeRows(modeLabel, model.assistantName) { model.modePicked(it) }

                (saveState as? ThreadSettingsState.Error)?.let {
                    // Only the Error state carries a message; Saving and Saved show no text here.
                    Text(it.message, color = household.danger, style = typeStyle(TypeStep.CAPTION))
                }

                // hasChanges() is read again on each recomposition, which happens when one of the
                // collected flows changes. The Saving flag is passed alongside it so the button
                // can reflect a save that is running.
                PrimaryButton(
                    "Save changes",
                    saveState is ThreadSettingsState.Saving,
                    model.hasChanges(),
                ) { scope.launch { model.save() } }

                // Delete is disabled while a save is running, so a delete cannot start in the
                // middle of one.
                TextButton(
                    onClick = { showDeleteDialog = true },
                    enabled = saveState !is ThreadSettingsState.Saving,
                ) { Text("Delete conversation", color = household.danger) }

                // The note stays on screen for as long as the state remains Saved.
                if (saveState is ThreadSettingsState.Saved) {
                    NotePanel("Thread settings", "Saved.")
                }
            }
        }
    }
}
