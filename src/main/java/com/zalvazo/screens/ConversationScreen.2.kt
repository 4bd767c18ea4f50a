package com.zalvazo.screens

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvazo.net.AnswerInProgress
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Member
import com.zalvazo.net.SubthreadRow
import com.zalvazo.theme.ChromeMode
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.Mode
import com.zalvazo.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ConversationScreenContent(
    model: ConversationViewModel, headerMembers: List<Member>, dictation: DictationState,
    onBack: () -> Unit, onOpenMembers: () -> Unit, dictationOpen: MutableState<Boolean>, onOpenSettings: () -> Unit,
    subthreadsOpen: MutableState<Boolean>, summary: State<ChatThreadSummary>, subthreadTitle: State<String>,
    subthreads: State<List<SubthreadRow>>, scrollState: ScrollState, nodeOffsets: SnapshotStateMap<String, Int>,
    selectedMessage: MutableState<ChatMessage?>, scope: CoroutineScope, uiState: State<ConversationState>,
    members: State<List<Member>>, statusLine: State<String>, busy: State<Boolean>, errorText: State<String?>,
    showRetry: State<Boolean>, resumeToken: State<String?>, pendingAnswer: State<AnswerInProgress?>,
    locationPrompt: State<String?>, context: Context, compact: Boolean,
    burst: State<Long>, burstColor: State<Color>, burstPop: State<Float>, burstScale: State<Float>,
    postForest: State<Long>, postForestAlpha: State<Float>, postNote: State<List<IntArray>>, dragY: State<Float>,
    input: State<String>, posting: State<Boolean>, deeplink: State<String?>,
) {
    ChromeMode(Mode.CHAT)
    val p = LocalTheme.current
    // The header lambda receives a condensed flag and the footer receives a bottom inset from
    // ThreadColumn. Both are forwarded unchanged.
    ThreadColumn(
        Modifier.background(p.ground),
        header = { condensed ->
            ConversationHeader(
                model, headerMembers, dictation, onBack, onOpenMembers, dictationOpen, onOpenSettings,
                subthreadsOpen, summary, subthreadTitle, subthreads, condensed,
            )
        },
        body = {
            ThreadBody(
                scrollState, p, model, nodeOffsets, selectedMessage, scope, uiState, members, statusLine, busy,
                errorText, showRetry, resumeToken, pendingAnswer, locationPrompt,
            )
        },
        footer = { inset ->
            ThreadTopBar(
                model, scope, context, compact, p, burst, burstColor, burstPop, resumeToken, burstScale,
                postForest, postForestAlpha, summary, postNote, dragY, members, statusLine, input, dictation,
                posting, deeplink, inset,
            )
        },
    )
}

@Composable
private fun ConversationHeader(
    model: ConversationViewModel, headerMembers: List<Member>, dictation: DictationState,
    onBack: () -> Unit, onOpenMembers: () -> Unit,
    dictationOpen: MutableState<Boolean>, onOpenSettings: () -> Unit,
    subthreadsOpen: MutableState<Boolean>, summary: State<ChatThreadSummary>, subthreadTitle: State<String>,
    subthreads: State<List<SubthreadRow>>, condensed: Boolean,
) {
    val currentSummary = summary.value
    val provenance = model.provenanceLine()
    // When the header microphone is not drawn, Header receives null instead of the dictation
    // state.
    val dictationState = if (headerMicrophoneIsDrawn(dictation.available, model.canCompose())) dictation else null
    // Keying remember on the state holder keeps the same lambda instance across recompositions, so
    // Header is not handed a new callback every frame.
    val onCompose = remember(dictationOpen) { { dictationOpen.value = true } }
    val isSecondary = summary.value.isSubthread()
    val breadcrumbTitle = subthreadTitle.value
    val packSize = subthreads.value.size
    // This is the total unread count across all subthreads, and it is 0 when there are none.
    val newReplies = subthreads.value.sumOf { it.unread }
    val onPackets = remember(subthreadsOpen) { { subthreadsOpen.value = true } }
    Header(
        currentSummary, provenance, headerMembers, dictationState, onBack, onOpenMembers, onCompose,
        onOpenSettings, isSecondary, breadcrumbTitle, packSize, newReplies, onPackets, condensed,
    )
}

@Composable
private fun BoxScope.ThreadBody(
    children: ScrollState, p: ThemeColors, model: ConversationViewModel,
    nodeOffsets: SnapshotStateMap<String, Int>, selectedMessage: MutableState<ChatMessage?>,
    scope: CoroutineScope, uiState: State<ConversationState>, members: State<List<Member>>,
    statusLine: State<String>, busy: State<Boolean>, errorText: State<String?>,
    showRetry: State<Boolean>, resumeToken: State<String?>, pendingAnswer: State<AnswerInProgress?>,
    locationPrompt: State<String?>,
) {
    // Padding sits after verticalScroll, so it belongs to the scrolled content and moves with it
    // rather than staying fixed at the viewport edges.
    Column(
        Modifier.fillMaxSize().verticalScroll(children).padding(p.space.s4.dp),
        verticalArrangement = Arrangement.spacedBy(p.space.s5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val live = uiState.value
        val known = members.value
        val liveUser = model.assistantName
        val serverNow = statusLine.value
        val isBusy = busy.value
        // Offsets are keyed by message id, so a later report for the same id overwrites the
        // earlier pixel value. The lambda is recreated only when a different map instance is
        // passed.
        val onRecordNode = remember(nodeOffsets) { { id: String, px: Int -> nodeOffsets[id] = px } }
        val onSelect = remember(selectedMessage) { { msg: ChatMessage -> selectedMessage.value = msg } }
        Transcript(live, known, liveUser, serverNow, isBusy, model, onRecordNode, onSelect)
        val banner = errorText.value
        if (banner != null) Text(banner)
        // Retry takes precedence over resume, so at most one of the two buttons is shown. The
        // resume button appears only when no retry is offered and a resume token exists.
        if (showRetry.value) {
            TextButton(onClick = remember(model) { { model.launchRetry() } }) { RetryLabel() }
        } else if (resumeToken.value != null) {
            TextButton(onClick = remember(scope, model) { { resumeConversation(scope, model) } }) { ConversationNoticeLabel() }
        }
        pendingAnswer.value?.let {
            // This reads busy directly, which is the same value as isBusy above.
            PendingAnswer(it, model.assistantName, busy.value)
        }
        // The location control needs both a pending prompt and permission to compose. A prompt
        // alone shows nothing.
        if (locationPrompt.value != null && model.canCompose()) {
            Column {
                LocationControl(model)
            }
        }
    }
    // This is outside the Column, so the fade overlays the top of the enclosing box instead of
    // scrolling with the transcript. It is shown or hidden based on the current scroll offset.
    if (transcriptTopFadeIsDrawn(children.value)) {
        TranscriptTopFade(Modifier.align(Alignment.TopCenter))
    }
}

@Composable
private fun ThreadTopBar(
    model: ConversationViewModel, scope: CoroutineScope, context: Context, compact: Boolean, p: ThemeColors,
    burst: State<Long>, burstColor: State<Color>, burstPop: State<Float>, resumeToken: State<String?>,
    burstScale: State<Float>, postForest: State<Long>, postForestAlpha: State<Float>,
    summary: State<ChatThreadSummary>, postNote: State<List<IntArray>>, dragY: State<Float>,
    members: State<List<Member>>, statusLine: State<String>, input: State<String>, dictation: DictationState,
    posting: State<Boolean>, deeplink: State<String?>, inset: Dp,
) = threadTopBar(
    TopBarMicrophoneState(
        model, scope, context, compact, p, burst, burstColor, burstPop, resumeToken,
        burstScale, postForest, postForestAlpha, summary, postNote, dragY,
        members, statusLine, input, dictation, posting, deeplink, inset,
    ),
)
