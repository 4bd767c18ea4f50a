package com.zalvazo.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.zalvazo.net.ChatMessage
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Upper bound on edit length, in characters.
 */
private const val EDIT_MAX = 8000

// A single message with a low-emphasis three-dot action control (Copy; plus Edit/Delete on your own).
@Composable
private fun MessageActions(message: ChatMessage, personId: String?, model: ConversationViewModel, onAction: (ChatMessage) -> Unit = {}) {
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<ChatMessage?>(null) }
    var editDraft by remember { mutableStateOf("") }
    var editError by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Edit and delete act on real messages only — not placeholders or the AI.
    val isAi = message.author == "assistant"
    // A seq of Int.MAX_VALUE marks a placeholder; it returns before any control is drawn.
    if (message.seq == Int.MAX_VALUE) return
    // Needs a known personId that matches the author, so with no signed-in person nothing is
    // editable.
    val editable = !isAi && personId != null && message.authorPersonId == personId

        Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = { menuOpen = true }) { Text("⋯") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(text = { Text("Copy") }, onClick = {
                    clipboard.setText(AnnotatedString(message.content)); copied = true; menuOpen = false
                })
                // Reply is handed to the caller through onAction.
                if (!isAi) {
                    DropdownMenuItem(text = { Text("Reply") }, onClick = {
                        menuOpen = false
                        onAction(message)
                    })
                }
                // Only Copy, Reply, Edit and Delete show.
                if (editable) {
                    DropdownMenuItem(text = { Text("Edit") }, onClick = {
                        editing = message; editDraft = message.content; editError = null; menuOpen = false
                    })
                    DropdownMenuItem(text = { Text("Delete") }, onClick = {
                        menuOpen = false; deleteOpen = true
                    })
                }
            }
        }
        if (copied) Text("Message copied.", style = typeStyle(TypeStep.CAPTION))
    // Edit: pre-filled, saves approved phrasing.
    editing?.let { msg ->
        AlertDialog(onDismissRequest = { if (!saving) editing = null },
            title = { Text("Edit message") },
            text = {
                Column {
                    // Input past EDIT_MAX is cut off rather than rejected, so a 9000-character
                    // paste keeps its first 8000.
                    OutlinedTextField(value = editDraft, onValueChange = { editDraft = it.take(EDIT_MAX) },
                        enabled = !saving, maxLines = 8, minLines = 3)
                    editError?.let { Text(it) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (editDraft.trim().isNotEmpty() && !saving) {
                        // Setting saving before launching locks the field, Save, Cancel and
                        // outside-tap dismiss, so one edit can't be sent twice while the first is
                        // in flight.
                        saving = true
                        scope.launch {
                            // The trimmed draft is sent, so "  hi " saves as "hi"; a
                            // whitespace-only draft never gets here.
                            model.edit(msg.id, editDraft.trim())
                                .onSuccess { editing = null }
                                .onFailure { editError = it.message ?: "Couldn't edit message." }
                            // Runs after either outcome, so a failed save leaves the dialog open
                            // with its error and editable again.
                            saving = false
                        }
                    }
                }, enabled = editDraft.trim().isNotEmpty() && !saving) { Text(if (saving) "Saving…" else "Save") }
            },
            dismissButton = { TextButton(onClick = { editing = null }, enabled = !saving) { Text("Cancel") } },
        )
    }

    if (deleteOpen) {
        DeleteConfirmPrompt(
            title = "Delete this message for everyone in this chat?",
            onConfirm = {
                scope.launch {
                    model.delete(message.id)
                    // Closes only once the delete call returns; its result isn't checked here.
                    deleteOpen = false
                }
            },
            onCancel = { deleteOpen = false },
        )
    }
}
