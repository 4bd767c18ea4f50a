package com.zalvazo.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ContentSafety
import com.zalvazo.net.Member
import com.zalvazo.net.MessageQuote
import com.zalvazo.net.SubthreadCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

val MESSAGE_ACTIONS_ORDER: List<String> = listOf(
  "Reply",
  "Create thread",
  "Copy message",
  "Edit message",
  "Retry answer",
  "Report response",
  "Delete message",
)

@Composable
private fun ColumnScope.MessageActionsMenuContent(
  model: ConversationViewModel,
  message: ChatMessage,
  onCreateThread: (ChatMessage) -> Unit,
  clipboard: ClipboardManager,
  isAssistant: Boolean,
  canEdit: Boolean,
  scope: CoroutineScope,
  menuOpen: MutableState<Boolean>,
  sheetOpen: MutableState<Boolean>,
  selectedMessage: MutableState<ChatMessage?>,
  editText: MutableState<String?>,
  reportReason: MutableState<String?>,
  deleteDialogOpen: MutableState<Boolean>,
) {
  DropdownMenuItem(
    text = { Text("Reply") },
    onClick = remember(model, message) { { menuOpen.value = false; model.startReply(message) } },
  )
  if (model.canStartSubthread(message)) {
    DropdownMenuItem(
      text = { Text("Create thread") },
      onClick = remember(onCreateThread, message) { { menuOpen.value = false; onCreateThread(message) } },
    )
  }
  DropdownMenuItem(
    text = { Text("Copy message") },
    onClick = remember(clipboard, message, isAssistant, model) {
      {
        clipboard.setText(
          androidx.compose.ui.text.AnnotatedString(
            ContentSafety.mask(
              message.body,
              isAssistant && model.avoidProfanity.value,
            ),
          ),
        )
        sheetOpen.value = true
        menuOpen.value = false
      }
    },
  )
  if (canEdit) {
    DropdownMenuItem(
      text = { Text("Edit message") },
      onClick = remember(message) {
        {
          menuOpen.value = false
          selectedMessage.value = message
          editText.value = message.body
          // Clears any report reason so edit and report state never coexist.
          reportReason.value = null
        }
      },
    )
  }
  if (model.canRetry(message)) {
    DropdownMenuItem(
      text = { Text("Retry answer") },
      onClick = remember(scope, model, message) {
        { menuOpen.value = false; scope.launch { model.retryAssistant(message) } }
      },
    )
  }
  if (isAssistant) {
    listOf(
      "offensive" to "Offensive language",
      "unsafe" to "Unsafe content",
      "inaccurate" to "Inaccurate response",
      "other" to "Other concern",
    ).forEach { (reason, label) ->
      DropdownMenuItem(
        text = { Text(label) },
        onClick = remember(scope, model, message, reason) {
          {
            menuOpen.value = false
            scope.launch { model.reportAssistant(message, reason) }
          }
        },
      )
    }
  }
  if (canEdit || isAssistant) {
    // Delete only opens the confirmation dialog; removal happens after confirming.
    DropdownMenuItem(
      text = { Text("Delete message") },
      onClick = remember { { menuOpen.value = false; deleteDialogOpen.value = true } },
    )
  }
}

@Composable
private fun MessageActionsSendButton(
  message: ChatMessage,
  scope: CoroutineScope,
  model: ConversationViewModel,
  sending: MutableState<Boolean>,
  draft: MutableState<String>,
  selectedMessage: MutableState<ChatMessage?>,
  editText: MutableState<String?>,
) {
  TextButton(
    onClick = remember(scope, model, message) {
      {
        scope.launch {
          sending.value = true
          try {
            // A non-null edit text means edit mode: the selected message is saved instead of a new
            // message being sent.
            if (editText.value != null) {
              model.saveEdit(message)
            } else {
              // A blank draft is sent as "[attachment]", so a message with files and no text still
              // has a body; e.g. "  " with one photo sends "[attachment]". Save is only enabled
              // then if attachments exist.
              model.send(draft = draft.value.trim().ifBlank { "[attachment]" })
              draft.value = ""
            }
            selectedMessage.value = null
            editText.value = null
          } finally {
            sending.value = false
          }
        }
      }
    },
    // Enabled when not busy and there is text or an attachment to submit.
    enabled = !sending.value && (draft.value.isNotBlank() || message.attachments.isNotEmpty()),
    content = { Text("Save") },
  )
}

private fun messageActionsDeleteConfirm(scope: CoroutineScope, state: MutableState<Boolean>, model: ConversationViewModel, message: ChatMessage) {
  // Closes the dialog before the delete starts, without waiting for it to finish.
  state.value = false
  scope.launch { model.deleteMessage(message) }
}

fun quoteAuthor(quote: MessageQuote, roster: List<Member>, assistant: String?, me: String?): String {
  if (quote.author == "assistant") return AssistantCopy.render("{assistant}", assistant)
  if (me != null && quote.authorPersonId == me) return "You"
  // Members without a person id are skipped, so a quote with no author id never matches them and
  // falls back to the generic label.
  val name = roster.firstOrNull { it.personId != null && it.personId == quote.authorPersonId }?.name?.trim()
  return name?.ifEmpty { null } ?: "Someone in this household"
}

fun quoteLine(quote: MessageQuote): String {
  if (quote.deleted) return "Original message was deleted"
  // Uses the first non-blank preview line, trimmed, so "\n  Hi there\nmore" shows "Hi there"; a
  // preview wins over the GIF and attachment labels, but not over deletion.
  quote.preview?.lines()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }?.let { return it }
  if (quote.gif) return "GIF"
  if (quote.attachmentCount > 0) {
    // Any attachment kind other than "photo" is shown as "File".
    val kind = if (quote.attachmentKind == "photo") "Photo" else "File"
    return "$kind"
  }
  return "Message"
}

fun cardAuthor(card: SubthreadCard, roster: List<Member>, me: String?): String {
  val name = if (me != null && card.createdByPersonId == me) {
    "You"
  } else {
    roster.firstOrNull { it.personId != null && it.personId == card.createdByPersonId }?.name
      ?.trim()?.ifEmpty { null } ?: "Someone in this household"
  }
  return "{name} started a thread".replace("{name}", name)
}

fun subthreadTitle(title: String?): String = title?.trim()?.ifEmpty { null } ?: "Thread"
