package com.zalvazo.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvazo.components.LockedBar
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.media.GiphyClient
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.Member
import com.zalvazo.net.MessageEmbed
import com.zalvazo.net.MessageQuote
import com.zalvazo.photos.TextInPicture
import com.zalvazo.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun launchRetry(scope: CoroutineScope, model: ConversationViewModel) {
    scope.launch { model.retryAnswer() }
}

/**
 * The bottom bar of the conversation: the message composer when the thread can be written to,
 * otherwise a locked notice.
 */
@Composable
private fun ComposerBar(
    model: ConversationViewModel,
    scope: CoroutineScope,
    context: Context,
    hasCamera: Boolean,
    colors: ThemeColors,
    linkState: State<LinkState>,
    draftState: State<String>,
    sendErrorState: State<String?>,
    fallbackStatusState: State<String?>,
    uploadStatusState: State<String?>,
    readingState: State<TextInPicture.Reading?>,
    pendingState: State<List<PendingAttachment>>,
    threadState: State<ChatThreadSummary>,
    embedState: State<MessageEmbed?>,
    replyState: State<ChatMessage?>,
    membersState: State<List<Member>>,
    personIdState: State<String?>,
    busyState: State<Boolean>,
    dictation: DictationState,
    dictationPartial: State<String>,
    dictationStatus: State<String>,
    bottomInset: Dp,
) {
    // Only a thread that can be composed to gets the composer. Any other thread shows the locked
    // bar.
    if (model.canCompose()) {
        val placeholder = model.composerPlaceholder()
        // A dropped connection outranks the uncollected-answer notice. When neither applies, the
        // notice is null.
        val notice = if (linkState.value is LinkState.Reconnecting) {
            "The connection dropped. Picking the answer back up."
        } else if (model.answerNotCollected()) {
            AssistantCopy.render(
                "{assistant} answers on a connection this server does not carry yet. What you send is saved and everyone in the thread sees it; his reply is not collected.",
                model.assistantName
            )
        } else {
            null
        }
        // Each state is read here, in composition, so a change to any of them recomposes the bar.
        val draft = draftState.value
        // A failed send is reported first; otherwise the fallback status shows.
        val error = sendErrorState.value?.let { ConversationViewModel.sendFailure(it) }
            ?: fallbackStatusState.value
        val uploadStatus = uploadStatusState.value
        val reading = readingState.value
        val pending = pendingState.value
        val assistantName = model.assistantName
        val askPrivatelyLabel = AssistantCopy.render("Ask {assistant} privately", model.assistantName)
        // Threads whose bobbyMode is "out" get no private-ask action.
        val askPrivately: (() -> Unit)? =
            if (threadState.value.bobbyMode == "out") null else model::askPrivately
        val onPickPhotos: ((List<Uri>) -> Unit)? = if (model.canAttach()) {
            { uris -> attachPhotos(scope, model, context, uris) }
        } else {
            null
        }
        // Camera capture needs both attach permission and a camera on the device.
        val onCameraShot: ((Uri) -> Unit)? = if (model.canAttach() && hasCamera) {
            { uri -> attachCameraShot(scope, context, model, uri) }
        } else {
            null
        }
        val canStageOutcomes = model.canAttach()
        val onGif: ((GiphyClient.Result) -> Unit)? = if (model.canCompose()) {
            { item -> model.stageGif(item) }
        } else {
            null
        }
        val embed = embedState.value
        // The reply preview is a pair: the author label, then a one-line quote of the message.
        val reply = replyState.value?.let { message ->
            val personId = personIdState.value
            // A reply counts as the user's own only when a person id is known, the message is not
            // from the assistant, and its author id matches that person id.
            val isMe = personId != null &&
                !ConversationViewModel.isAssistant(message) &&
                message.authorPersonId == personId
            ConversationViewModel.author(message, membersState.value, model.assistantName, isMe) to
                quoteLine(MessageQuote.of(message))
        }
        val busy = busyState.value
        val onTakePhoto: (() -> Unit)? = if (model.canAttach()) {
            { takePhoto(scope, model, context) }
        } else {
            null
        }
        // The callback clears focusComposer, so the focus request is handled once rather than on
        // every recomposition.
        val onFocused: (() -> Unit)? = if (model.focusComposer) {
            { model.focusComposer = false }
        } else {
            null
        }
        Composer(
            placeholder,
            notice,
            draft,
            error,
            uploadStatus,
            reading,
            pending,
            assistantName,
            askPrivatelyLabel,
            askPrivately,
            onPickPhotos,
            onCameraShot,
            onTakePhoto,
            if (canStageOutcomes) { outcomes -> stageOutcomes(scope, model, outcomes) } else null,
            onGif,
            embed,
            model::clearEmbed,
            reply,
            model::clearReply,
            busy,
            model::stopAnswer,
            model::removeAttachment,
            { id -> retryAttachment(scope, model, id) },
            model::updateDraft,
            { model.launchSend() },
            onFocused,
            bottomInset,
        ) {
            // Dictation UI is handed in as the composer's trailing content.
            DictationContent(model, dictation, dictationPartial, dictationStatus)
        }
    } else {
        Box(
            Modifier
                .padding(horizontal = colors.space.s3.dp)
                .padding(bottom = colors.space.s3.dp)
        ) {
            LockedBar("The server has no messages yet")
        }
    }
}
