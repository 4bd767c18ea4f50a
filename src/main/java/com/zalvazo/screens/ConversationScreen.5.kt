package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.media.GiphyClient
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.Member
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

// Lays out the conversation for each state: each message with its swipe-to-reply gesture,
// attachments, embedded media and subthread card.
@Composable
private fun Transcript(
    state: ConversationState,
    people: List<Member>,
    assistantName: String,
    signedInPersonId: String?,
    zalvazo: Boolean,
    vm: ConversationViewModel,
    onMessagePositioned: (String, Int) -> Unit = { _, _ -> },
    onAction: (ChatMessage) -> Unit = {},
) {
    val c = localTheme.current
    val density = LocalDensity.current
    val highlightId by vm.highlighted.collectAsState()
    val starter by vm.starter.collectAsState()
    val isStarterGone by vm.starterGone.collectAsState()
    val scope = rememberCoroutineScope()
    // Drag deltas arrive in pixels, so the 60dp threshold is converted once per density; at
    // density 2.0 it is 120px.
    val swipeThreshold = with(density) { 60.dp.toPx() }

    when (state) {
        is ConversationState.Loading -> CircularProgressIndicator(color = c.accent)
        is ConversationState.Empty -> EmptyState(
            "Nothing said here yet",
            AssistantCopy.render("Say something, or ask {assistant}. Everyone in this thread sees both.", assistantName),
        )
        is ConversationState.Populated -> {
            val lastAssistant = state.messages.indexOfLast { ConversationViewModel.isAssistant(it) }
            // In a subthread, the starter message is pinned above the transcript and set off by a
            // 1dp line.
            val latestMessageId = starter
            // When the starter is null and not marked gone, nothing is drawn above the messages.
            if (vm.isSubthread && latestMessageId != null) {
                // Assistant messages never count as the signed-in person's own, even if the author
                // id matches, and nothing is "mine" when nobody is signed in.
                val isMine = signedInPersonId != null &&
                    !ConversationViewModel.isAssistant(latestMessageId) &&
                    latestMessageId.authorPersonId == signedInPersonId
                MessageRow(
                    message = latestMessageId,
                    people = people,
                    assistantName = assistantName,
                    isMine = isMine,
                    animateArrival = false,
                    zalvazo = zalvazo,
                    householdName = vm.household.name,
                    currentPersonId = signedInPersonId,
                )
                Box(Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(c.line))
            } else if (vm.isSubthread && isStarterGone) {
                Text(
                    "The message this thread started from was deleted.",
                    color = c.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
            }

            state.messages.forEach { message ->
                val thisMessage = message
                // Reports each message's y offset within its parent, in whole pixels, so the
                // caller can scroll to it; the highlighted message gets the raised background.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { coordinates ->
                            onMessagePositioned(thisMessage.id, coordinates.positionInParent().y.toInt())
                        }
                        .background(
                            if (highlightId == thisMessage.id) c.raised else Color.Transparent,
                            RoundedCornerShape(c.radius.inner.dp),
                        )
                        .pointerInput(thisMessage.id) {
                            // A horizontal swipe past the threshold starts a reply to this message.
                            var drag = 0f
                            // The drag total is reset at the start of every gesture and summed
                            // from signed deltas, so a back-and-forth swipe is judged only by its
                            // net distance when it ends.
                            detectHorizontalDragGestures(
                                onDragStart = { drag = 0f },
                                onDragEnd = {
                                    if (isReplySwipe(drag, swipeThreshold)) {
                                        // A reply starts only once the finger lifts, never
                                        // mid-drag, so one swipe gives at most one reply.
                                        vm.startReply(thisMessage)
                                    }
                                },
                                onHorizontalDrag = { _, delta -> drag += delta },
                            )
                        },
                    verticalArrangement = Arrangement.spacedBy(c.space.s1.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    MessageRow(
                        message = thisMessage,
                        people = people,
                        assistantName = assistantName,
                        isMine = signedInPersonId != null &&
                            !ConversationViewModel.isAssistant(thisMessage) &&
                            thisMessage.authorPersonId == signedInPersonId,
                        animateArrival = false,
                        zalvazo = zalvazo,
                        householdName = vm.household.name,
                        bytesFor = { attachment, original -> vm.pictureBytes(thisMessage, attachment, original) },
                        currentPersonId = signedInPersonId,
                        onJump = vm::jump,
                    )

                    MessageCards(thisMessage, vm)

                    // Only GIF attachments get an animated preview here, and only up to 10 MiB
                    // (10,485,760 bytes); larger ones are skipped.
                    thisMessage.attachments.forEach { attachment ->
                        if (!attachment.isGif || attachment.byteSize > 10 * 1024 * 1024) return@forEach
                        // The key joins the message id and the attachment id, so equal attachment
                        // ids in different messages get separate previews.
                        GifPreview(
                            key = thisMessage.id + attachment.id,
                            bytesFor = { vm.gifBytes(thisMessage, attachment) },
                        )
                    }

                    // An embedded GIF and any Giphy ids found in the body are both shown, so one
                    // message can show several animations.
                    thisMessage.gif?.let { EmbeddedGif(it, thisMessage.id) }
                    GiphyClient.ids(thisMessage.body).forEach { giphyId ->
                        GiphyMessagePreview(giphyId)
                    }

                    // The subthread opens in a scope tied to this composable, so it is cancelled
                    // if the transcript leaves the composition.
                    thisMessage.subthreadCard?.let { card ->
                        StarterCard(
                            author = cardAuthor(card, people, signedInPersonId),
                            title = subthreadTitle(card.title),
                            detail = subthreadDetail(card.messageCount, card.lastActivityAt),
                            onClick = {
                                scope.launch { vm.openSubthread(card) }
                            },
                        )
                    }

                    MessageActions(thisMessage, signedInPersonId, vm, onAction)
                }
            }
        }
        is ConversationState.Unavailable -> NotePanel(
            "The server has no messages yet",
            "The server has no route for messages yet.",
        )
        is ConversationState.Absent -> NotePanel(
            "This thread is not here",
            "It may have been deleted, or it may be private to people you are not among.",
        )
        is ConversationState.Error -> EmptyState("That did not load.", state.message)
    }
}
