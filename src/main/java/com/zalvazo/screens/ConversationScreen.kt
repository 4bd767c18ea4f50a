/*
 * Renders one conversation from a ConversationViewModel and sends the user's actions back to it.
 * ConversationScreen collects the model's flows and chooses what to show: the thread lists, a
 * new-subthread sheet, the subthread list, or the conversation itself. ConversationBody passes a
 * header, a transcript and a composer to ThreadColumn. Their controls call the model to reply,
 * edit, report, delete, send, attach, dictate and share a location. Conversation data lives in the
 * model; the composables remember only UI flags such as open menus, dialogs and the pending camera
 * URI. Each message records its offset in a shared map, so a jump request can scroll to that
 * message and highlight it for HIGHLIGHT_MILLIS.
 */
package com.zalvazo.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zalvazo.components.BackControl
import com.zalvazo.components.BobbyMark
import com.zalvazo.components.ChipTone
import com.zalvazo.components.CommitNote
import com.zalvazo.components.Disc
import com.zalvazo.components.DiscPerson
import com.zalvazo.components.DiscSize
import com.zalvazo.components.EmptyState
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.components.LockedBar
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PresenceStackOfPeople
import com.zalvazo.components.ProvenanceBand
import com.zalvazo.components.SendIcon
import com.zalvazo.components.StateChip
import com.zalvazo.components.StructureCard
import com.zalvazo.components.TraceStep
import com.zalvazo.components.TypingDots
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.generated.Copy
import com.zalvazo.location.CurrentLocation
import com.zalvazo.media.GifMedia
import com.zalvazo.media.GiphyClient
import com.zalvazo.net.AnswerInProgress
import com.zalvazo.net.Attachment
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatCard
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.ContentSafety
import com.zalvazo.net.Member
import com.zalvazo.net.MessageEmbed
import com.zalvazo.net.MessageQuote
import com.zalvazo.net.SubthreadCard
import com.zalvazo.net.SubthreadRow
import com.zalvazo.photos.TextInPicture
import com.zalvazo.speech.DictationTarget
import com.zalvazo.speech.OnDeviceDictation
import com.zalvazo.theme.ChromeMode
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.Mode
import com.zalvazo.theme.ThemeColors
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.ZalvazoTheme
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle
import com.zalvazo.vision.visionFromWire
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Swipe distance, in dp, that quotes a bubble as a reply. */
const val REPLY_SWIPE_DP = 60

/**
 * Entry point for a conversation. The first statements pick one full-screen alternative and return
 * early. Only when none applies does it collect every model flow and compose the themed
 * ConversationBody.
 */
@Composable
fun ConversationScreen(
    model: ConversationViewModel,
    onBack: () -> Unit,
    onOpenAccess: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenThread: (ChatThreadSummary) -> Unit = {},
) {
    // A thread the model asks to open is handed to the caller once.
    val nextThread by model.openThread.collectAsState()
    // The effect is keyed on the requested thread, so it runs once per new value. The model is
    // told before the caller navigates.
    LaunchedEffect(nextThread) {
        // A null value means no thread is requested, so nothing happens.
        nextThread?.let {
            model.threadOpened()
            onOpenThread(it)
        }
    }

    // Each flag is remembered per model, so a different model starts with every overlay closed.
    // While the thread lists show, nothing below is composed: not the subthread flags, not the
    // flows, not the scroll state.
    var showThreadLists by remember(model) { mutableStateOf(false) }
    if (showThreadLists) {
        ThreadListsScreen(model) { showThreadLists = false }
        return
    }

    // These three flags drive the subthread overlays below. Their checks run in order, so the
    // new-subthread sheet wins over the subthread list.
    var showSubthreads by remember(model) { mutableStateOf(false) }
    var subthreadFrom by remember(model) { mutableStateOf<ChatMessage?>(null) }
    var showNewSubthread by remember(model) { mutableStateOf(false) }
    // The sheet opens either for a particular message (subthreadFrom) or empty (showNewSubthread).
    // Closing it clears all three flags, so the user returns to the conversation, not to the
    // subthread list.
    if (subthreadFrom != null || showNewSubthread) {
        NewSubthreadSheet(model, subthreadFrom) {
            subthreadFrom = null
            showNewSubthread = false
            showSubthreads = false
        }
        return
    }
    if (showSubthreads) {
        // Tapping "new" in the list sets showNewSubthread. On the next composition the sheet check
        // above takes over.
        SubthreadsScreen(model, { showNewSubthread = true }, { showSubthreads = false })
        return
    }

    // The dictation engine is remembered per model before any of the flows are collected. That way
    // the header and the composer share one DictationState.
    val dictation = rememberDictation(model)
    // Content preferences, such as avoidProfanity, are loaded once for each model.
    LaunchedEffect(model) { model.loadContentPreferences() }
    val uiState by model.state.collectAsState()
    val roster by model.roster.collectAsState()
    val draft by model.draft.collectAsState()
    val sendProblem by model.sendProblem.collectAsState()
    val failedSends by model.failedSends.collectAsState()
    val sending by model.sending.collectAsState()
    val thread by model.thread.collectAsState()
    val mePersonId by model.mePersonId.collectAsState()
    val answer by model.answer.collectAsState()
    val link by model.link.collectAsState()
    val avoidProfanity by model.avoidProfanity.collectAsState()
    val answerProblem by model.answerProblem.collectAsState()
    val retryable by model.retryable.collectAsState()
    val actionNotice by model.actionNotice.collectAsState()
    val locationPurpose by model.locationPurpose.collectAsState()
    // This flow is subscribed to here without its value being kept.
    model.locationContext.collectAsState()
    val pending by model.pending.collectAsState()
    val attachProblem by model.attachProblem.collectAsState()
    val reading by model.reading.collectAsState()
    val replyingTo by model.replyingTo.collectAsState()
    val stagedGif by model.stagedGif.collectAsState()
    val subthreads by model.subthreads.collectAsState()
    val parentTitle by model.parentTitle.collectAsState()
    val jumpTo by model.jumpTo.collectAsState()
    val replyFocusRequest by model.replyFocusRequest.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Whether receipt pictures can be taken on this device is checked once per context. The result
    // also gates the camera entry in the composer.
    val canPictureReceipts = remember(context) { ReceiptPicture.availableOn(context) }

    val scroll = rememberScrollState()
    // Each change to the loaded state or to the answer in progress animates the transcript to its
    // current end.
    LaunchedEffect(uiState, answer) { scroll.animateScrollTo(scroll.maxValue) }
    StickToEnd(scroll)

    // Scroll offset of each placed message, by id, for jumping to it.
    val placed = remember(model) { mutableStateMapOf<String, Int>() }
    // Keyed on the jump request. A null request ends the effect at once.
    LaunchedEffect(jumpTo) {
        val id = jumpTo ?: return@LaunchedEffect
        // The request is acknowledged before scrolling starts.
        model.jumped()
        // This runs on the screen's own scope, not the effect's. A newer jump request therefore
        // does not cancel an earlier scroll-and-unhighlight.
        scope.launch {
            // The target stops 120 px above the message and never goes past the top. A message
            // recorded at 500 px scrolls to 380; one at 80 px scrolls to 0. An id with no recorded
            // offset does not scroll at all, but the highlight is still cleared later.
            placed[id]?.let { scroll.animateScrollTo((it - 120).coerceAtLeast(0)) }
            // The message stays highlighted for HIGHLIGHT_MILLIS (1600 ms). After that the model
            // is asked to clear it.
            delay(HIGHLIGHT_MILLIS)
            model.unhighlight(id)
        }
    }

    // Builds the presence discs from the thread, the roster and the household name. The header
    // uses them for both the presence stack and the member count.
    val people = DiscPerson.people(thread, roster, model.household.name)
    ZalvazoTheme(Mode.CHAT) {
        ConversationBody(
            model = model,
            people = people,
            dictation = dictation,
            onOpenAccess = onOpenAccess,
            onOpenSettings = onOpenSettings,
            onOpenThreadLists = { showThreadLists = true },
            onBack = onBack,
            onOpenSubthreads = { showSubthreads = true },
            thread = thread,
            parentTitle = parentTitle,
            subthreads = subthreads,
            scroll = scroll,
            placed = placed,
            onNewSubthread = { subthreadFrom = it },
            scope = scope,
            uiState = uiState,
            roster = roster,
            mePersonId = mePersonId,
            avoidProfanity = avoidProfanity,
            actionNotice = actionNotice,
            retryable = retryable,
            answerProblem = answerProblem,
            answer = answer,
            locationPurpose = locationPurpose,
            context = context,
            canPictureReceipts = canPictureReceipts,
            link = link,
            draft = draft,
            sendProblem = sendProblem,
            attachProblem = attachProblem,
            reading = reading,
            pending = pending,
            stagedGif = stagedGif,
            replyingTo = replyingTo,
            replyFocusRequest = replyFocusRequest,
            failedSends = failedSends,
            sending = sending,
        )
    }
}

/**
 * How long, in milliseconds, a message jumped to stays highlighted before unhighlight is called.
 */
internal const val HIGHLIGHT_MILLIS = 1600L

/**
 * Test tags for the composer column, its text field and its send control.
 */
internal const val COMPOSER_TAG = "thread.composer"

internal const val COMPOSER_INPUT_TAG = "thread.composer.input"

internal const val COMPOSER_SEND_TAG = "thread.composer.send"

/**
 * The most lines the composer field grows to while focused or holding text. composerMaxLines
 * returns this value.
 */
internal const val COMPOSER_MAX_LINES = 6

/**
 * The conversation itself: the header, the transcript with the answer in progress and the
 * composer, laid out by [ThreadColumn].
 */
@Composable
internal fun ConversationBody(
    model: ConversationViewModel, people: List<DiscPerson>, dictation: DictationState,
    onOpenAccess: () -> Unit, onOpenSettings: () -> Unit, onOpenThreadLists: () -> Unit, onBack: () -> Unit,
    onOpenSubthreads: () -> Unit, thread: ChatThreadSummary, parentTitle: String?, subthreads: List<SubthreadRow>,
    scroll: ScrollState, placed: SnapshotStateMap<String, Int>, onNewSubthread: (ChatMessage) -> Unit,
    scope: CoroutineScope, uiState: ConversationState, roster: List<Member>, mePersonId: String?,
    avoidProfanity: Boolean, actionNotice: String?, retryable: Boolean, answerProblem: String?,
    answer: AnswerInProgress?, locationPurpose: String?, context: Context, canPictureReceipts: Boolean,
    link: LinkState, draft: String, sendProblem: String?, attachProblem: String?,
    reading: TextInPicture.Reading?, pending: List<PendingAttachment>, stagedGif: MessageEmbed?,
    replyingTo: ChatMessage?, replyFocusRequest: Boolean, failedSends: List<ConversationViewModel.FailedSend>,
    sending: Boolean,
) {
    // Switches the surrounding chrome to chat mode before the theme colours are read.
    ChromeMode(Mode.CHAT)
    val p = LocalTheme.current
    // The header lambda receives a condensed flag and the composer a maximum height from
    // ThreadColumn. Both are forwarded unchanged.
    ThreadColumn(
        Modifier.background(p.ground),
        header = { condensed ->
            ConversationHeader(
                model, people, dictation, onBack, onOpenAccess, onOpenThreadLists, onOpenSettings,
                onOpenSubthreads, thread, parentTitle, subthreads, condensed,
            )
        },
        transcript = {
            ThreadBody(
                scroll, p, model, placed, onNewSubthread, scope, uiState, roster, mePersonId, avoidProfanity,
                answerProblem ?: actionNotice, retryable, answerProblem, answer, locationPurpose,
            )
        },
        composer = { maxHeight ->
            Column {
                // One retry entry per send that did not go through, above the composer. Retrying is
                // disabled while another send is in progress.
                for (send in failedSends) {
                    // Each failed send gets its own row: the body, cut to two lines, and a Retry
                    // button. Retry passes that exact FailedSend back to the model.
                    Row(Modifier.padding(horizontal = p.space.s4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(send.body, Modifier.weight(1f), color = p.text2, maxLines = 2)
                        // Retry is disabled while `sending` is true, so only one send runs at a
                        // time.
                        TextButton(onClick = { model.retrySend(send) }, enabled = !sending) { Text("Retry") }
                    }
                }
                // The vision composer appears only when the thread can be written to, the same
                // condition ComposerBar checks.
                if (model.canCompose()) VisionComposer(model)
                // Every changing value is wrapped in rememberUpdatedState, so ComposerBar reads
                // the latest value through a stable State. The upload line shows the status of the
                // first pending attachment still in progress. busy is true while a send runs or an
                // answer streams, and it turns Send into Stop.
                ComposerBar(
                    model, scope, context, canPictureReceipts, p, rememberUpdatedState(link),
                    rememberUpdatedState(draft), rememberUpdatedState(sendProblem), rememberUpdatedState(attachProblem),
                    rememberUpdatedState(pending.firstOrNull { it.showsProgress }?.status), rememberUpdatedState(reading),
                    rememberUpdatedState(pending), rememberUpdatedState(thread), rememberUpdatedState(stagedGif),
                    rememberUpdatedState(replyingTo), rememberUpdatedState(roster), rememberUpdatedState(mePersonId),
                    rememberUpdatedState(sending || answer != null), dictation,
                    rememberUpdatedState(dictationStatus(dictation)), rememberUpdatedState(replyFocusRequest), maxHeight,
                )
            }
        },
    )
}

@Composable
private fun ConversationHeader(
    model: ConversationViewModel, headerMembers: List<DiscPerson>, dictation: DictationState,
    onBack: () -> Unit, onOpenAccess: () -> Unit, onOpenThreadLists: () -> Unit, onOpenSettings: () -> Unit,
    onOpenSubthreads: () -> Unit, summary: ChatThreadSummary, subthreadTitle: String?,
    subthreads: List<SubthreadRow>, condensed: Boolean,
) {
    // The provenance line is computed every time the header recomposes.
    val provenance = model.provenanceLine()
    // The header gets a dictation control only when dictation is available and composing is
    // allowed. Otherwise it gets null and draws no mic.
    val dictationState = if (headerMicrophoneIsDrawn(dictation.available, model.canCompose())) dictation else null
    val isSecondary = summary.isSubthread
    val packSize = subthreads.size
    // The unread counts of all subthreads are added up. With rows showing 2 and 3 unread, the
    // button gets 5 and shows its unread dot.
    val newReplies = subthreads.sumOf { it.unread }
    Header(
        summary, provenance, headerMembers, dictationState, onOpenAccess, onOpenSettings, onOpenThreadLists,
        onBack, isSecondary, subthreadTitle, packSize, newReplies, onOpenSubthreads, condensed,
    )
}

@Composable
private fun BoxScope.ThreadBody(
    scroll: ScrollState, p: ThemeColors, model: ConversationViewModel,
    nodeOffsets: SnapshotStateMap<String, Int>, onNewSubthread: (ChatMessage) -> Unit,
    scope: CoroutineScope, uiState: ConversationState, members: List<Member>,
    mePersonId: String?, avoidProfanity: Boolean, errorText: String?,
    showRetry: Boolean, resumeToken: String?, pendingAnswer: AnswerInProgress?,
    locationPrompt: String?,
) {
    // The transcript column scrolls with the shared ScrollState. The jump code and the top fade
    // read that same state.
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(p.space.s4.dp),
        verticalArrangement = Arrangement.spacedBy(p.space.s5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The recorder is remembered per map, so each message's positioning callback keeps the
        // same lambda across recompositions.
        val onRecordNode = remember(nodeOffsets) { { id: String, px: Int -> nodeOffsets[id] = px } }
        Transcript(uiState, members, model.assistantName, mePersonId, avoidProfanity, model, onRecordNode, onNewSubthread)
        // The banner is answerProblem if set, otherwise actionNotice, as merged by
        // ConversationBody.
        val banner = errorText
        if (banner != null) Text(banner)
        // A retryable problem offers "Retry answer". Failing that, a non-null resumeToken
        // (answerProblem) offers to pick the answer back up. Both never show together.
        if (showRetry) {
            TextButton(onClick = remember(model) { { model.launchRetry() } }) { RetryLabel() }
        } else if (resumeToken != null) {
            TextButton(onClick = remember(scope, model) { { resumeConversation(scope, model) } }) { ConversationNoticeLabel() }
        }
        pendingAnswer?.let {
            PendingAnswer(it, model.assistantName, avoidProfanity)
        }
        // The location prompt needs both a pending purpose and a writable thread.
        if (locationPrompt != null && model.canCompose()) {
            Column {
                LocationControl(model)
            }
        }
    }
    // The fade is drawn once the transcript has scrolled away from the top. It is placed at the
    // top of the surrounding box.
    if (transcriptTopFadeIsDrawn(scroll.value)) {
        TranscriptTopFade(Modifier.align(Alignment.TopCenter))
    }
}

/**
 * Starts retryAnswer on the given scope, so the retry is cancelled along with that scope.
 */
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
    dictationStatus: State<String>,
    replyFocusState: State<Boolean>,
    maxHeight: Dp,
) {
    // A thread that cannot be composed to shows only the locked bar. Every callback below is built
    // only when composing is allowed.
    if (model.canCompose()) {
        val placeholder = model.composerPlaceholder()
        // A reconnecting link outranks the notice about uncollected answers. If neither applies,
        // there is no notice.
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
        // The error line prefers the mapped send failure. If there is none, it falls back to
        // attachProblem, which arrives here as fallbackStatusState.
        val draft = draftState.value
        // A failed send is reported first; otherwise the fallback status shows.
        val error = sendErrorState.value?.let { ConversationViewModel.sendFailure(it) }
            ?: fallbackStatusState.value
        val uploadStatus = uploadStatusState.value
        val reading = readingState.value
        val pending = pendingState.value
        val assistantName = model.assistantName
        val askPrivatelyLabel = AssistantCopy.render("Ask {assistant} privately", model.assistantName)
        // When the thread's bobbyMode is "out", the callback is null and Composer leaves out the
        // ask-privately menu item.
        val askPrivately: (() -> Unit)? =
            if (threadState.value.bobbyMode == "out") null else model::raiseAssistant
        // Picking photos or files needs canAttach. The camera also needs the device check passed
        // in as hasCamera.
        val onPickPhotos: ((List<Uri>) -> Unit)? = if (model.canAttach()) {
            { uris -> attachPhotos(scope, model, context, uris) }
        } else {
            null
        }
        val onCameraShot: ((Uri) -> Unit)? = if (model.canAttach() && hasCamera) {
            { uri -> attachCameraShot(scope, context, model, uri) }
        } else {
            null
        }
        val canStageOutcomes = model.canAttach()
        // GIF staging needs only composing. Composer also requires GiphyClient to be configured
        // before it shows the menu item.
        val onGif: ((GiphyClient.Result) -> Unit)? = if (model.canCompose()) {
            { item -> model.stageGif(item) }
        } else {
            null
        }
        val embed = embedState.value
        // The reply preview pairs the author label with the quote's first readable line. The
        // author counts as "me" only for a non-assistant message whose authorPersonId matches the
        // signed-in person.
        val reply = replyState.value?.let { message ->
            val personId = personIdState.value
            val isMe = personId != null &&
                !ConversationViewModel.isAssistant(message) &&
                message.authorPersonId == personId
            ConversationViewModel.author(message, membersState.value, model.assistantName, isMe) to
                quoteLine(MessageQuote.of(message))
        }
        val busy = busyState.value
        // Pasting a picture runs as a coroutine on the screen scope. It is offered only when
        // attaching is allowed.
        val onPastePicture: (() -> Unit)? = if (model.canAttach()) {
            { scope.launch { pasteClipboardPicture(model, context) } }
        } else {
            null
        }
        // model.focusComposer takes precedence over a reply's focus request. Each callback
        // acknowledges its own request, and Composer calls it once, after requesting focus.
        val onFocused: (() -> Unit)? = if (model.focusComposer) {
            { model.focusComposer = false }
        } else if (replyFocusState.value) {
            // A reply target asks for the composer once; the request is acknowledged when focused.
            ReplyFocusedCallback(model)
        } else {
            null
        }
        // Arguments are positional and must match Composer's parameter order. The trailing lambda
        // becomes the dictation line under the row.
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
            onPastePicture,
            if (canStageOutcomes) { outcomes -> stageOutcomes(scope, model, outcomes) } else null,
            onGif,
            embed,
            model::unstageGif,
            reply,
            model::cancelReply,
            busy,
            model::stopAnswer,
            model::removeAttachment,
            { id -> retryAttachment(scope, model, id) },
            model::draftChanged,
            { model.launchSend() },
            onFocused,
            maxHeight,
        ) {
            DictationContent(model, dictation, dictationStatus)
        }
    } else {
        Box(
            Modifier
                .padding(horizontal = colors.space.s3.dp)
                .padding(bottom = colors.space.s3.dp)
        ) {
            // Shown when the thread cannot be composed to.
            LockedBar("The server has no messages yet")
        }
    }
}

// The header of a conversation: the thread title, privacy or subthread icon, presence,
// settings and dictation controls, and the caption and provenance lines beneath them.
@Composable
private fun Header(
  summary: ChatThreadSummary,
  provenance: String,
  members: List<DiscPerson>,
  dictationState: DictationState?,
  onThreadAccessClick: () -> Unit,
  onSettingsClick: () -> Unit,
  onActionClick: () -> Unit,
  onBackClick: () -> Unit,
  inSubthread: Boolean = false,
  subthreadName: String? = null,
  subthreadCount: Int = 0,
  subthreadUnread: Int = 0,
  onSubthreadsClick: () -> Unit = {},
  compact: Boolean = false,
) {
  val colors = localTheme.current
  // A bobbyMode of "out" turns the provenance band into a warning.
  val isOut = summary.bobbyMode == "out"
  // The result is compared with `== true` below. A null privacy value is therefore treated like a
  // non-private thread and gets the hash glyph.
  val isPrivate = ChatApi.threadIsPrivate(summary.visibility)

  Column(
    Modifier
      .fillMaxWidth()
      .background(colors.raised)
      .padding(horizontal = colors.space.s4.dp)
      .padding(bottom = colors.space.s3.dp),
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      BackControl(label = "Back to threads", onBack = onBackClick)
      // The title row takes the remaining width. Tapping it opens thread access, and it is at
      // least hitMin tall.
      Row(
        Modifier
          .weight(1f)
          .sizeIn(minHeight = colors.hitMin.dp)
          .clickable(onClick = onThreadAccessClick)
          .semantics { contentDescription = "Thread access" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        // A subthread shows the threads glyph; otherwise a lock or hash marks the thread's privacy.
        GlyphIcon(
          glyph = when {
            // Being a subthread decides the glyph before privacy is looked at.
            inSubthread -> Glyph.THREADS
            isPrivate == true -> Glyph.LOCK
            else -> Glyph.HASH
          },
          size = GlyphSize.SMALL,
          tint = colors.text3,
        )
        Text(
          threadTitle(summary),
          color = colors.text,
          style = typeStyle(TypeStep.TITLE),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        GlyphIcon(glyph = Glyph.CHEV, size = GlyphSize.TINY, tint = colors.text3)
      }
      // The presence stack is left out when there are no people.
      if (members.isNotEmpty()) {
        PresenceStackOfPeople(members = members, includeBobby = true)
      }
      // The settings control is a square hitMin on each side.
      Box(
        Modifier
          .size(colors.hitMin.dp)
          .clickable(onClick = onSettingsClick)
          .semantics { contentDescription = "Thread settings" },
        contentAlignment = Alignment.Center,
      ) {
        GlyphIcon(glyph = Glyph.SLIDERS, size = GlyphSize.SMALL, tint = colors.text3)
      }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The three-dot button calls onActionClick, which ConversationHeader wires to opening the
      // thread lists.
      TextButton(onClick = onActionClick) {
        Text("\u00b7\u00b7\u00b7")
      }
      // A subthread has no subthreads button of its own.
      if (!inSubthread) {
        SubthreadsButton(
          count = subthreadCount,
          unreadChildren = subthreadUnread,
          onClick = onSubthreadsClick,
        )
      }
      // The dictation control: a mic to start, a stop to end. It is left out entirely when
      // there is no dictation state.
      Spacer(Modifier.weight(1f))
      // Clicks on the dictation control are disabled while the engine is stopping (enabled is
      // !speech.stopping). The glyph and the spoken label follow `listening`.
      if (dictationState != null) {
        Box(
          Modifier
            .size(colors.hitMin.dp)
            .clickable(
              role = Role.Button,
              enabled = dictationState.enabled,
              onClick = dictationState.toggle,
            )
            .background(colors.chipFill, CircleShape)
            .semantics { contentDescription = dictationControlLabel(dictationState.listening) },
          contentAlignment = Alignment.Center,
        ) {
          GlyphIcon(
            glyph = if (dictationState.listening) Glyph.STOP else Glyph.MIC,
            size = GlyphSize.REGULAR,
            tint = colors.accentText,
          )
        }
      }
    }
    // The caption names the parent of a subthread, or otherwise how many members the thread has.
    if (!compact) {
      // The member count comes from the people list passed to the header.
      Text(
        if (inSubthread) "In ${subthreadTitle(subthreadName)}" else Copy.Conversation.membersCount(members.size),
        color = colors.text3,
        style = typeStyle(TypeStep.CAPTION),
        modifier = androidx.compose.ui.Modifier.padding(top = 3.dp),
      )
    }
    // The provenance band, like the caption, is hidden in the compact header.
    if (!compact) {
      Box(Modifier.padding(top = colors.space.s2.dp)) {
        ProvenanceBand(text = provenance, warn = isOut)
      }
    }
  }
}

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
    // The reply swipe threshold is converted to pixels for the current density. 60 dp at density
    // 2.75 is 165 px.
    val swipeThreshold = with(density) { REPLY_SWIPE_DP.dp.toPx() }

    when (state) {
        is ConversationState.Loading -> CircularProgressIndicator(color = c.accent)
        is ConversationState.Empty -> EmptyState(
            "Nothing said here yet",
            AssistantCopy.render("Say something, or ask {assistant}. Everyone in this thread sees both.", assistantName),
        )
        is ConversationState.Populated -> {
            val lastAssistant = state.messages.indexOfLast { ConversationViewModel.isAssistant(it) }
            val starterMessage = starter
            // In a subthread, the starter message is drawn above the transcript with a one-pixel
            // divider under it. It gets no picture loader and no actions. If the starter is gone,
            // a caption says so.
            if (vm.isSubthread && starterMessage != null) {
                val isMine = signedInPersonId != null &&
                    !ConversationViewModel.isAssistant(starterMessage) &&
                    starterMessage.authorPersonId == signedInPersonId
                MessageRow(
                    message = starterMessage,
                    roster = people,
                    assistant = assistantName,
                    isOwn = isMine,
                    showSteps = false,
                    safeMode = zalvazo,
                    me = signedInPersonId,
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

            // Each message records its y offset within the transcript column. That map is what the
            // jump effect scrolls to.
            state.messages.forEach { message ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { coordinates ->
                            onMessagePositioned(message.id, coordinates.positionInParent().y.toInt())
                        }
                        .background(
                            if (highlightId == message.id) c.raised else Color.Transparent,
                            RoundedCornerShape(c.radius.inner.dp),
                        )
                        .pointerInput(message.id) {
                            // A horizontal swipe past the threshold starts a reply to this message.
                            var drag = 0f
                            // The drag total is the signed sum of the horizontal deltas, reset at
                            // each drag start. Only a net rightward drag beyond the threshold
                            // starts a reply. With a threshold of 165 px, 200 px right replies;
                            // 100 px right, or any leftward drag, does nothing.
                            detectHorizontalDragGestures(
                                onDragStart = { drag = 0f },
                                onDragEnd = {
                                    if (isReplySwipe(drag, swipeThreshold)) {
                                        vm.startReply(message)
                                    }
                                },
                                onHorizontalDrag = { _, delta -> drag += delta },
                            )
                        },
                    verticalArrangement = Arrangement.spacedBy(c.space.s1.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    MessageRow(
                        message = message,
                        roster = people,
                        assistant = assistantName,
                        isOwn = signedInPersonId != null &&
                            !ConversationViewModel.isAssistant(message) &&
                            message.authorPersonId == signedInPersonId,
                        showSteps = false,
                        safeMode = zalvazo,
                        loadPicture = { attachment, original -> vm.pictureBytes(message, attachment, original) },
                        me = signedInPersonId,
                        onQuoteClick = vm::jump,
                    )

                    // The assistant's cards (places, routes, trips, lists, events) sit under the
                    // bubble.
                    MessageCards(message, vm)

                    // Only GIF attachments at or under GifMedia.MAX_BYTES get a preview here.
                    // Larger GIFs, and non-GIF attachments, are left to MessageRow's attachment
                    // tiles.
                    message.attachments.forEach { attachment ->
                        if (!attachment.isGif || attachment.byteSize > GifMedia.MAX_BYTES) return@forEach
                        GifPreview(
                            key = message.id + attachment.id,
                            load = { vm.gifBytes(message, attachment) },
                        )
                    }

                    // A GIF embedded in the message, and every Giphy id found in the body, each
                    // get a preview. MessageRow strips that preview text from the bubble.
                    message.gif?.let { EmbeddedGif(it, message.id) }
                    GiphyClient.ids(message.body).forEach { giphyId ->
                        GiphyMessagePreview(giphyId)
                    }

                    // The subthread card's caption is worked out against the current time on every
                    // composition. Opening the subthread runs on this transcript's scope.
                    message.subthreadCard?.let { card ->
                        StarterCard(
                            title = cardAuthor(card, people, signedInPersonId),
                            detail = subthreadTitle(card.title),
                            caption = subthreadDetail(card.messageCount, card.lastActivityAt, ZonedDateTime.now()),
                            onClick = {
                                scope.launch { vm.openSubthread(card) }
                            },
                        )
                    }

                    // The actions control comes last, below all media and cards.
                    MessageActions(message, signedInPersonId, vm, onAction)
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

// --- Messages and composer --------------------------------------------------------

/**
 * One chat message: the author's mark or avatar with the byline, an optional quote,
 * the body, the edit marker, a shared vision draft and the attachments.
 */
@Composable
private fun MessageRow(
    message: ChatMessage,
    roster: List<Member>,
    assistant: String,
    isOwn: Boolean,
    showSteps: Boolean,
    safeMode: Boolean = false,
    avatarUrl: String? = null,
    loadPicture: (suspend (Attachment, fullSize: Boolean) -> ByteArray?)? = null,
    me: String? = null,
    onQuoteClick: ((MessageQuote) -> Unit)? = null,
) {
    val theme = localTheme.current
    // The body with Giphy preview text removed. If only a preview was sent, this is empty and no
    // bubble is drawn.
    val text = GiphyClient.textWithoutPreviews(message.body)
    val isAssistant = ConversationViewModel.isAssistant(message)
    // The author label feeds the letter disc. The byline below is computed separately.
    val tag = ConversationViewModel.author(message, roster, assistant, isOwn)
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The assistant's tag is its bobby mark instead of a letter disc.
            if (isAssistant) {
                Box(modifier = Modifier.size(19.dp), contentAlignment = Alignment.TopStart) {
                    BobbyMark(assistant)
                }
            } else {
                // The user's own messages have neither a disc nor a mark, only the byline, aligned
                // to the end.
                if (!isOwn) {
                    Disc(
                        tag,
                        size = DiscSize.SMALL,
                        avatar = DiscPerson.face(message.authorPersonId, roster),
                    )
                }
            }
            Text(
                text = ConversationViewModel.byline(message, roster, assistant, isOwn),
                style = typeStyle(TypeStep.CAPTION),
                color = theme.text3,
            )
        }
        // Reply card above the bubble.
        message.quote?.let { quote ->
            QuoteBar(
                quoteAuthor(quote, roster, assistant, me = me),
                quoteLine(quote),
                quote.deleted,
                { onQuoteClick?.invoke(quote) },
            )
        }
        // The assistant's trace sits above the copy, the structure card below it.
        if (isAssistant) {
            // Both callers in this file pass showSteps = false. The trace and the structure card
            // are then never drawn.
            if (showSteps) {
                Box(modifier = Modifier.padding(bottom = theme.space.s3.dp)) {
                    TraceStep(
                        AssistantCopy.render("What {assistant} reached for, step by step", assistant),
                        "stream",
                        highlight = false,
                    )
                }
            }
            // The reply is masked when safe mode is on.
            MessageRichText(
                ContentSafety.mask(text, enabled = safeMode),
                typeStyle(TypeStep.BODY),
                theme.text,
            )
            if (showSteps) {
                Box(modifier = Modifier.padding(top = theme.space.s3.dp)) {
                    StructureCard(
                        items = listOf(
                            AssistantCopy.render("A shape {assistant} hands back lands here", assistant) to
                                "Anything with rows in it gets a way to put it into the household.",
                        ),
                        trailingLabel = { DEMO_TAKEAWAYS },
                    )
                }
            }
        } else if (text.isNotEmpty()) {
            // Asymmetric bubble corners: the small corner points to the speaker's side.
            val shape = if (isOwn) {
                // The own bubble has its small corner at bottom end. Another person's bubble has
                // it at bottom start.
                RoundedCornerShape(17.dp, 17.dp, 5.dp, 17.dp)
            } else {
                RoundedCornerShape(17.dp, 17.dp, 17.dp, 5.dp)
            }
            // Own bubbles use chipFill for both fill and outline, so the border blends in. Other
            // people's bubbles have a `line` outline on a raised fill.
            val bubble = if (isOwn) theme.chipFill else theme.raised
            val outline = if (isOwn) theme.chipFill else theme.line
            MessageRichText(
                text,
                typeStyle(TypeStep.BODY),
                theme.text,
                modifier = Modifier
                    .widthIn(max = 268.dp)
                    .background(bubble, shape)
                    .border(1.dp, outline, shape)
                    .padding(horizontal = 13.dp, vertical = 9.dp),
            )
        }
        editMarker(message)?.let { note ->
            Text(note, style = typeStyle(TypeStep.CAPTION), color = theme.text3)
        }
        // A shared vision draft reads as a plain list in a thread.
        message.visionDraft
            ?.let { runCatching { visionFromWire(it) }.getOrNull() }
            ?.let { draft ->
                Text(
                    "Review the reading",
                    style = typeStyle(TypeStep.BODY),
                    color = theme.text2,
                )
                // Only the non-null fields are listed, one per line. Cents become a plain decimal
                // with two places: 1234 reads "12.34", 5 reads "0.05".
                Text(
                    listOfNotNull(
                        draft.merchant,
                        draft.purchasedDate,
                        draft.currency,
                        draft.totalCents?.let { cents ->
                            BigDecimal(cents).movePointLeft(2).toPlainString()
                        },
                        draft.text,
                    ).joinToString("\n"),
                    color = theme.text,
                )
            }
        // Still pictures draw inline only when a loader was passed. The subthread starter gets no
        // loader, so its pictures fall through to AttachmentBlock.
        for (file in message.attachments) {
            val load = loadPicture
            // The loader gets the attachment and a flag for the full-size picture.
            if (file.isStillPicture && load != null) {
                InlinePicture(file) { full -> load(file, full) }
            } else if (file.isGif && file.byteSize <= GifMedia.MAX_BYTES) {
                // GIFs up to 10 MiB get no attachment tile.
            } else {
                AttachmentBlock(file)
            }
        }
    }
}

@Composable
private fun PendingAnswer(progress: AnswerInProgress, assistantName: String, avoidProfanity: Boolean = false) {
    // The answer being written is drawn under the assistant's mark and name.
    val t = LocalTheme.current
    // Note shown in place of the add button once it has been tapped.
    var pendingNote by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.size(19.dp)) { BobbyMark(assistantName) }
            Text(AssistantCopy.render("{assistant}", assistantName),
                style = typeStyle(TypeStep.CAPTION), color = t.text3)
        }
        // A notice-only answer shows one status line instead of steps and text.
        if (progress.noticeOnly) {
            // Notice-only progress shows a single status line.
            Text(AssistantCopy.render("{assistant} is responding.", assistantName),
                style = typeStyle(TypeStep.BODY), color = t.text2)
        } else {
            // Each step is titled by its label, or by its tool name when the label is empty. The
            // tool is the sub-line only when a label exists. A step with label "" and tool
            // "search" shows "search" with no sub-line.
            progress.steps.forEach { step ->
                TraceStep(step.label.ifEmpty { step.tool },
                    sub = if (step.label.isEmpty()) "" else step.tool, done = step.done)
            }
            // Until any text streams in, typing dots stand in for it.
            if (progress.text.isEmpty()) {
                TypingDots("Working on it.")
            } else {
                // Partial text goes through ContentSafety.mask on every recomposition;
                // avoidProfanity defaults to false.
                MessageRichText(ContentSafety.mask(progress.text, avoidProfanity),
                    typeStyle(TypeStep.BODY), t.text)
            }
            // Structure rows become a card. Its action only swaps itself for a note; nothing is
            // sent to the model.
            if (progress.structure.isNotEmpty()) {
                StructureCard(progress.structure.map { it.text to it.sub }) {
                    pendingNote?.let { CommitNote(it) }
                        ?: Text("Add these to the household",
                            Modifier.fillMaxWidth().background(t.chipFill).sizeIn(minHeight = t.hitMin.dp)
                                .clickable {
                                    pendingNote = AssistantCopy.render(
                                        "Under construction. {assistant} produced this, and there is no route yet that commits it.",
                                        assistantName)
                                }
                                .padding(horizontal = 13.dp, vertical = 11.dp),
                            color = t.accentText, style = typeStyle(TypeStep.LABEL))
                }
            }
        }
    }
}

private fun readPendingUri(state: MutableState<Uri?>): Uri? = state.value

// Clears the pending capture and hands it on only when the camera reported success.
private fun onCameraResult(onResult: ((Uri) -> Unit)?, pendingPhotoUri: MutableState<Uri?>, success: Boolean) {
    // The URI is read and then cleared before anything else. A second result therefore cannot hand
    // the same capture on twice.
    val uri = readPendingUri(pendingPhotoUri)
    setPendingUri(pendingPhotoUri, uri = null)
    if (success && uri != null) onResult?.invoke(uri)
}

private fun takePhoto(context: Context, openCamera: ManagedActivityResultLauncher<Uri, Boolean>, pendingPhotoUri: MutableState<Uri?>) {
    // The destination is stored before the camera launches, because the result callback gets only
    // a success flag and reads the URI from this state.
    val uri = ReceiptPicture.destination(context)
    setPendingUri(pendingPhotoUri, uri)
    openCamera.launch(uri)
}

/**
 * Direct reads and writes of a MutableState<Boolean>. Composer uses writeFlag20 and readFlag19 for
 * its attach menu.
 */
private fun readFlag28(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag33(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Each of these passes the attachment's id to the given remove callback.
 */
private fun onAttachment9a(onRemove: (String) -> Unit, attachment: PendingAttachment) {
    onRemove(attachment.id)
}

private fun onAttachment9b(onRemove: (String) -> Unit, attachment: PendingAttachment) {
    onRemove(attachment.id)
}

private fun onAttachment11a(onRemove: (String) -> Unit, attachment: PendingAttachment) {
    onRemove(attachment.id)
}

private fun onAttachment11b(onRemove: (String) -> Unit, attachment: PendingAttachment) {
    onRemove(attachment.id)
}

/**
 * Both items close the attach menu before launching a picker. The media picker accepts images and
 * video; the document picker is limited to AttachmentTypes.ALLOWED.
 */
@Composable
private fun ColumnScope.dropdownMenuItems(pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, pickDocument: ManagedActivityResultLauncher<Array<String>, Uri?>, menuOpen: MutableState<Boolean>) {
    DropdownMenuItem(text = { Text(Copy.Attachments.fromPhotos) }, onClick = remember(pickImage) { {
                writeFlag20(menuOpen, value = false)
                pickImage.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                )
            } })
    DropdownMenuItem(text = { Text(Copy.Attachments.fromFiles) }, onClick = remember(pickDocument) { {
                writeFlag20(menuOpen, value = false)
                pickDocument.launch(AttachmentTypes.ALLOWED)
            } })
}

private fun readFlag19(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag10(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Sends the text with the second string appended to it, then closes the menu flag.
 */
private fun onTextSubmitted(onSend: (String) -> Unit, text: String, threadMenuOpen: MutableState<Boolean>, saveThreadNameChange: String) {
    onSend(text + saveThreadNameChange)
    writeFlag11(threadMenuOpen, value = false)
}

private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Row that shows a pending attachment with its name, status, and retry and remove actions.
@Composable
private fun PendingRow(
  attachment: PendingAttachment,
  onRetry: () -> Unit,
  onRemove: () -> Unit,
) {
  val colors = LocalTheme.current
  // Only the Failed state counts as a failure. It turns the status text to the danger colour and
  // allows the retry control.
  val failed = attachment.state is PendingState.Failed
  val status = attachment.status
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
  ) {
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      Text(
        attachment.filename,
        color = colors.text,
        style = typeStyle(TypeStep.BODY_SM),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      if (status != null) {
        Text(
          status,
          color = if (failed) colors.danger else colors.text3,
          style = typeStyle(TypeStep.CAPTION),
        )
      }
    }
    // "Try again" appears only for a failed attachment that is also retryable. "Remove" is always
    // there.
    if (failed && attachment.retryable) {
      Box(
        modifier =
          Modifier.sizeIn(minHeight = colors.hitMin.dp).clickable(onClick = onRetry),
        contentAlignment = Alignment.Center,
      ) {
        Text("Try again", color = colors.accentText, style = typeStyle(TypeStep.LABEL))
      }
    }
    Box(
      modifier =
        Modifier.sizeIn(minHeight = colors.hitMin.dp).clickable(onClick = onRemove),
      contentAlignment = Alignment.Center,
    ) {
      Text("Remove", color = colors.accentText, style = typeStyle(TypeStep.LABEL))
    }
  }
}

/** The label of the takeaways a structure card offers. */
private const val DEMO_TAKEAWAYS = "Takeaways"

/**
 * The edit field keeps at most this many characters. Pasting 9000 characters keeps the first 8000.
 */
private const val EDIT_MAX = 8000

// A single message with a low-emphasis three-dot action control: Reply, Create thread, Copy, and
// Edit, Retry answer, Report and Delete where they apply.
@Composable
private fun MessageActions(message: ChatMessage, personId: String?, model: ConversationViewModel, onAction: (ChatMessage) -> Unit = {}) {
    val clipboard = LocalClipboardManager.current
    // The states are kept as MutableState objects so MessageActionsMenuContent can write them. The
    // delegated vars read them here.
    val copiedState = remember { mutableStateOf(false) }
    var copied by copiedState
    val scope = rememberCoroutineScope()
    val menuState = remember { mutableStateOf(false) }
    var menuOpen by menuState
    val deleteState = remember { mutableStateOf(false) }
    var deleteOpen by deleteState
    val editingState = remember { mutableStateOf<ChatMessage?>(null) }
    var editing by editingState
    // The text being edited; the menu fills it with the message's body.
    val editText = remember { mutableStateOf<String?>(null) }
    val reportReason = remember { mutableStateOf<String?>(null) }
    var editError by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Edit and delete act on real messages only — not placeholders or the AI.
    val isAi = message.author == "assistant"
    // A message whose seq equals Int.MAX_VALUE gets no actions control. The states above are still
    // remembered first.
    if (message.seq == Int.MAX_VALUE) return
    // Editing needs a signed-in person who wrote the message, and the message must not be the
    // assistant's.
    val editable = !isAi && personId != null && message.authorPersonId == personId

        Box(contentAlignment = Alignment.TopStart) {
            // The menu opens from a text button whose spoken label is "Message actions".
            TextButton(onClick = { menuOpen = true }, Modifier.semantics { contentDescription = "Message actions" }) { Text("⋯") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Create thread is handed to the caller through onAction.
                MessageActionsMenuContent(
                    model, message, onAction, clipboard, isAi, editable, scope, menuState, copiedState,
                    editingState, editText, reportReason, deleteState,
                )
            }
        }
        // Once a copy happens the note stays for as long as this row's state is kept.
        if (copied) Text("Message copied.", style = typeStyle(TypeStep.CAPTION))
    // Edit: pre-filled, saves approved phrasing.
    editing?.let { msg ->
        val editDraft = editText.value.orEmpty()
        // The dialog cannot be dismissed while a save runs. Otherwise a failure would close it
        // with nothing shown.
        AlertDialog(onDismissRequest = { if (!saving) editing = null },
            title = { Text("Edit message") },
            text = {
                Column {
                    // Input is cut to EDIT_MAX characters as it is typed.
                    OutlinedTextField(value = editDraft, onValueChange = { editText.value = it.take(EDIT_MAX) },
                        enabled = !saving, maxLines = 8, minLines = 3)
                    editError?.let { Text(it) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (editDraft.trim().isNotEmpty() && !saving) {
                        // saving disables the field and both buttons until the edit returns. The
                        // finally block clears saving even if edit throws.
                        saving = true
                        scope.launch {
                            try {
                                // The trimmed draft is sent, so "  hi " saves as "hi"; a
                                // whitespace-only draft never gets here. The editor only closes
                                // when the edit came back without an error.
                                editError = model.edit(msg, editDraft.trim())
                                // A non-null result from edit is shown under the field and keeps
                                // the dialog open for another try.
                                if (editError == null) editing = null
                            } finally {
                                saving = false
                            }
                        }
                    }
                }, enabled = editDraft.trim().isNotEmpty() && !saving) { Text(if (saving) "Saving…" else "Save") }
            },
            dismissButton = { TextButton(onClick = { editing = null }, enabled = !saving) { Text("Cancel") } },
        )
    }

    // The confirm handler waits for the remove action to finish before closing the prompt. Cancel
    // closes it at once.
    if (deleteOpen) {
        DeleteConfirmPrompt(
            body = "Delete this message for everyone in this chat?",
            onConfirm = {
                scope.launch {
                    RemoveMessageAction(model, message)()
                    deleteOpen = false
                }
            },
            onCancel = { deleteOpen = false },
        )
    }
}

/**
 * Builds the subthread card caption: the count text from Copy.Subthreads.messages, then " · last "
 * and a time stamp. If the timestamp cannot be parsed, only the count text is returned.
 */
fun subthreadDetail(count: Int, lastActivityAt: String, now: ZonedDateTime): String {
    val messages = Copy.Subthreads.messages(count)
    // The timestamp keeps its instant but is moved into now's zone, so "today" means today where
    // the user is.
    val last = runCatching {
        OffsetDateTime.parse(lastActivityAt)
            .atZoneSameInstant(now.zone)
    }.getOrNull() ?: return messages
    val short = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    val medium = DateTimeFormatter.ofLocalizedDateTime(
        FormatStyle.MEDIUM,
        FormatStyle.SHORT
    )
    // Time only for activity today, date and time otherwise.
    val stamp = if (last.toLocalDate() == now.toLocalDate()) {
        last.format(short)
    } else {
        last.format(medium)
    }
    return "$messages · ${"last {time}".replace("{time}", stamp)}"
}

@Composable
private fun QuoteBar(
    label: String,
    text: String,
    deleted: Boolean,
    onClick: () -> Unit,
) {

    val theme = LocalTheme.current
    // The quote bar is at least hitMin tall and at most 268 dp wide, like a bubble. Tapping it
    // calls onClick.
    Row(
        modifier = Modifier
            .widthIn(max = 268.dp)
            .heightIn(min = theme.hitMin.dp)
            .clickable(
                onClickLabel = "Shows the original message",
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(20.dp)
                .background(theme.line, RoundedCornerShape(2.dp)),
        )
        GlyphIcon(Glyph.REPLY, GlyphSize.TINY, theme.text3)
        // The label appears only when the quote is not deleted. The quoted text is always
        // shown.
        if (!deleted) {
            // A deleted quote hides the author. The text line then carries quoteLine's deleted
            // wording.
            Text(
                text = label,
                color = theme.text2,
                style = typeStyle(TypeStep.CAPTION),
                maxLines = 1,
            )
        }
        Text(
            text = text,
            color = theme.text3,
            style = typeStyle(TypeStep.CAPTION),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun StarterCard(
    title: String,
    detail: String,
    caption: String,
    onClick: () -> Unit,
) {
    val theme = localTheme.current
    val shape = RoundedCornerShape(theme.radius.inner.dp)
    // The card that opens a subthread: author line, title cut to one line, and activity caption,
    // in a bordered box at most 268 dp wide.
    Row(
        modifier = Modifier
            .widthIn(max = 268.dp)
            .heightIn(min = theme.hitMin.dp)
            .background(theme.raised, shape)
            .border(1.dp, theme.line, shape)
            .clickable(onClickLabel = "Opens the thread", onClick = onClick)
            .padding(theme.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        GlyphIcon(glyph = Glyph.THREADS, size = GlyphSize.SMALL, tint = theme.text3)
        Column(Modifier.weight(1f)) {
            Text(title, style = typeStyle(TypeStep.CAPTION), color = theme.text3)
            Text(
                detail,
                style = typeStyle(TypeStep.BODY_SM),
                color = theme.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(caption, style = typeStyle(TypeStep.CAPTION), color = theme.text3)
        }
        GlyphIcon(glyph = Glyph.CHEV, size = GlyphSize.TINY, tint = theme.text3)
    }
}

@Composable
private fun SubthreadsButton(count: Int, unreadChildren: Int, onClick: () -> Unit) {
    val theme = localTheme.current
    // The status text for the spoken label comes from Copy.Subthreads.activeCount.
    val status = Copy.Subthreads.activeCount(count)
    Row(
        modifier = Modifier
            .sizeIn(minWidth = theme.hitMin.dp, minHeight = theme.hitMin.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                // With no unread children the label is the prefix plus the status. Otherwise the
                // unread count text is added after a comma.
                contentDescription =
                    "Threads in this conversation, " +
                        if (unreadChildren > 0) {
                            "$status, ${Copy.Subthreads.unreadCount(unreadChildren)}"
                        } else {
                            status
                        }
            }
            .padding(horizontal = theme.space.s2.dp),
        horizontalArrangement = Arrangement.spacedBy(theme.space.s1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(glyph = Glyph.THREADS, size = GlyphSize.SMALL, tint = theme.text2)
        // Shows the number of subthreads, or the word "Threads" when there are none.
        Text(
            if (count > 0) "$count" else "Threads",
            style = typeStyle(TypeStep.BODY_SM),
            color = theme.text2,
        )
        // An accent dot marks any unread subthread activity.
        if (unreadChildren > 0) {
            Box(
                Modifier
                    .size(8.dp)
                    .background(theme.accentSolid, CircleShape),
            )
        }
    }
}

// Fades the ground colour out over the top edge of the transcript.
@Composable
private fun TranscriptTopFade(modifier: Modifier = Modifier) {
    val p = LocalTheme.current
    // The ground colour stays solid over the first 35 % of the height, then fades to transparent
    // at the bottom.
    Box(
        modifier
            .fillMaxWidth()
            .height(p.space.s6.dp)
            .background(
                Brush.verticalGradient(
                    0f to p.ground,
                    0.35f to p.ground,
                    1f to p.ground.copy(alpha = 0f),
                ),
            ),
    )
}

/**
 * The GIF entry shows exactly when Giphy is available.
 */
fun gifButtonIsDrawn(giphyAvailable: Boolean): Boolean = giphyAvailable

/**
 * The comparison is strict and signed. A drag exactly at the threshold, or any leftward drag, is
 * not a reply.
 */
fun isReplySwipe(dragged: Float, threshold: Float): Boolean = dragged > threshold

// the overlay is drawn only once the transcript has scrolled away from the top
fun transcriptTopFadeIsDrawn(scrolledBy: Int): Boolean = scrolledBy > 0

// Draws one attachment: its name and detail, its state chips, and its ingest summary text.
@Composable
private fun AttachmentBlock(attachment: Attachment) {
    val t = localTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
            .padding(t.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s2.dp),
    ) {
        Text(
            text = AttachmentText.name(attachment),
            style = typeStyle(TypeStep.BODY),
            color = t.text,
        )
        Text(
            text = AttachmentText.detail(attachment),
            style = typeStyle(TypeStep.CAPTION),
            color = t.text3,
        )

        // The chips and the summary show only when the attachment reports showsStates. The
        // understanding chip is for documents only and is marked waiting until the file is
        // understood.
        if (attachment.showsStates) {
            Row(horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
                StateChip(text = "Stored", tone = ChipTone.SAFE)
                if (attachment.isDocument) {
                    StateChip(
                        text = AttachmentText.understanding(attachment),
                        tone = if (attachment.isUnderstood) ChipTone.SAFE else ChipTone.WAITING,
                    )
                }
            }
        }

        // The ingest summary is text read out of the file; the caption below marks it as such.
        val summary = attachment.ingestSummary
        // A null or empty summary hides both the summary and its caption.
        if (attachment.showsStates && !summary.isNullOrEmpty()) {
            Text(
                text = summary,
                style = typeStyle(TypeStep.BODY_SM),
                color = t.text2,
            )
            Text(
                text = "This was read out of a file somebody uploaded, and is shown as " +
                    "plain text. Nothing in it is followed.",
                style = typeStyle(TypeStep.CAPTION),
                color = t.text3,
            )
        }
    }
}

// The composable for a pending attachment tile, with its thumbnail, progress, retry and
// remove controls, plus two small helpers for the composer and message labels.
@Composable
private fun PendingTile(attachment: PendingAttachment, onRetry: () -> Unit, onRemove: () -> Unit) {
    val colors = LocalTheme.current
    val failed = attachment.state is PendingState.Failed
    val status = attachment.status
    // A tile is twice hitMin on each side.
    val size = (colors.hitMin * 2).dp
    val shape = RoundedCornerShape(colors.radius.inner.dp)
    // The thumbnail is decoded once for each byte array. A decode that fails or returns null gives
    // no thumbnail, and the tile then tries the GIF preview.
    val thumbnail = remember(attachment.thumbnail) {
        attachment.thumbnail?.let { bytes ->
            runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull()
        }
    }
    Column(
        modifier = Modifier.width(size),
        verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier.size(size), contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier.fillMaxSize().clip(shape).background(colors.raised)
                    .border(1.dp, if (failed) colors.danger else colors.line, shape)
                    .semantics(mergeDescendants = true) {
                        // The spoken label is "Picture, " plus the filename, plus ", status" when
                        // there is one.
                        contentDescription = "Picture, {name}".replace("{name}", attachment.filename) +
                            (status?.let { ", $it" } ?: "")
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (thumbnail != null) {
                    Image(thumbnail, contentDescription = null, modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop)
                } else if (attachment.gifPreview != null) {
                    GifPreview(attachment.id) { attachment.gifPreview }
                }
                // Progress wins over failure. A tile in progress gets a 45 % ground veil and a
                // spinner half hitMin wide. A failed tile gets a 70 % veil with a retry control,
                // or an alert glyph when retry is not allowed.
                if (attachment.showsProgress) {
                    Box(Modifier.fillMaxSize().background(colors.ground.copy(alpha = 0.45f)))
                    CircularProgressIndicator(
                        modifier = Modifier.size((colors.hitMin.toFloat() / 2).dp),
                        color = colors.accentText,
                    )
                } else if (failed) {
                    Box(Modifier.fillMaxSize().background(colors.ground.copy(alpha = 0.7f)))
                    if (attachment.retryable) {
                        Box(
                            modifier = Modifier.sizeIn(minWidth = colors.hitMin.dp, minHeight = colors.hitMin.dp)
                                .clickable(onClick = onRetry),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("Try again", style = typeStyle(TypeStep.LABEL), color = colors.accentText)
                        }
                    } else GlyphIcon(Glyph.ALERT, GlyphSize.REGULAR, colors.danger)
                }
            }
            // The remove control sits over the frame's corner.
            Box(
                modifier = Modifier.align(Alignment.TopEnd).offset(colors.space.s3.dp, (-colors.space.s3).dp)
                    .size(colors.hitMin.dp).clickable(onClick = onRemove)
                    .semantics {
                        contentDescription = "Remove {name}".replace("{name}", attachment.filename)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.clip(CircleShape).background(colors.raised).padding(colors.space.s1.dp),
                    contentAlignment = Alignment.Center) {
                    GlyphIcon(Glyph.CLOSE, GlyphSize.SMALL, colors.text)
                }
            }
        }
        // The status text under the tile is cut to three lines.
        if (status != null) {
            Text(
                text = status,
                style = typeStyle(TypeStep.CAPTION),
                color = if (failed) colors.danger else colors.text3,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One line while the field is idle and empty. Focus, or any text, lets it grow to
 * COMPOSER_MAX_LINES.
 */
fun composerMaxLines(writing: Boolean, draft: String): Int =
    if (writing || draft.length > 0) COMPOSER_MAX_LINES else 1

fun editMarker(message: ChatMessage): String? = when {
    // Regeneration is checked before editedAt, so a regenerated message never shows the plain
    // "Edited".
    message.regenerated -> "Edited · regenerated"
    message.editedAt != null -> "Edited"
    else -> null
}

/**
 * MessageActionsMenuContent adds its items in this order. The report step appears there as one
 * item per reason.
 */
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
  copied: MutableState<Boolean>,
  selectedMessage: MutableState<ChatMessage?>,
  editText: MutableState<String?>,
  reportReason: MutableState<String?>,
  deleteDialogOpen: MutableState<Boolean>,
) {
  // Every item closes the menu before acting.
  DropdownMenuItem(
    text = { Text("Reply") },
    onClick = remember(model, message) { { menuOpen.value = false; model.startReply(message) } },
  )
  // Whether a message can start a subthread is up to the model, for each message.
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
        // A copied body is masked only for assistant messages, and only while avoidProfanity is
        // on. The preference is read when tapped, so a change after composition still applies.
        clipboard.setText(
          androidx.compose.ui.text.AnnotatedString(
            ContentSafety.mask(
              message.body,
              isAssistant && model.avoidProfanity.value,
            ),
          ),
        )
        copied.value = true
        menuOpen.value = false
      }
    },
  )
  if (canEdit) {
    DropdownMenuItem(
      text = { Text("Edit message") },
      onClick = remember(message) {
        {
          // The editor is seeded with the current body, and any report reason is cleared.
          menuOpen.value = false
          selectedMessage.value = message
          editText.value = message.body
          reportReason.value = null
        }
      },
    )
  }
  // Retry is offered only where the model allows it for this message, and goes through the model's
  // launcher.
  if (model.canRetry(message)) {
    DropdownMenuItem(
      text = { Text("Retry answer") },
      onClick = remember(model, message) {
        { menuOpen.value = false; model.launchRetry(RetryMessageAction(model, message)) }
      },
    )
  }
  // Each pair is the reason value sent to the model and the label shown. Every reason is its own
  // menu item and runs on the row's scope.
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
            scope.launch { ReportMessageAction(model, message, reason)() }
          }
        },
      )
    }
  }
  // Deleting is allowed for the user's own editable messages and for the assistant's.
  if (canEdit || isAssistant) {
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
  // With editText set, the button saves an edit. Otherwise it sends the trimmed draft, using
  // "[attachment]" when the draft is blank, then clears it. Either way the selection and edit text
  // are cleared once the call returns.
  TextButton(
    onClick = remember(scope, model, message) {
      {
        scope.launch {
          sending.value = true
          try {
            if (editText.value != null) {
              model.edit(message, editText.value.orEmpty())
            } else {
              model.draftChanged(draft.value.trim().ifBlank { "[attachment]" })
              model.send()
              draft.value = ""
            }
            selectedMessage.value = null
            editText.value = null
          } finally {
            // The sending flag is cleared in finally, so the button is enabled again even when the
            // call throws.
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
  // The prompt closes before removal starts; removal runs on the given scope.
  state.value = false
  scope.launch { model.remove(message) }
}

fun quoteAuthor(quote: MessageQuote, roster: List<Member>, assistant: String?, me: String?): String {
  // The author is chosen in order: the assistant's rendered name, "You" for the signed-in person,
  // then the trimmed roster name. A missing or blank name falls back to "Someone in this
  // household".
  if (quote.author == "assistant") return AssistantCopy.render("{assistant}", assistant)
  if (me != null && quote.authorPersonId == me) return "You"
  val name = roster.firstOrNull { it.personId != null && it.personId == quote.authorPersonId }?.name?.trim()
  return name?.ifEmpty { null } ?: "Someone in this household"
}

fun quoteLine(quote: MessageQuote): String {
  // A deleted quote always gets the deleted wording, whatever it held.
  if (quote.deleted) return "Original message was deleted"
  // The first non-blank line of the preview is used, trimmed. A preview of "\n  hi there \nmore"
  // gives "hi there".
  quote.preview?.lines()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }?.let { return it }
  // With no readable text, a GIF, then attachments, then the plain word "Message" describe the
  // quote.
  if (quote.gif) return "GIF"
  if (quote.attachmentCount > 0) {
    // Only an attachment kind of "photo" reads "Photo"; any other kind reads "File".
    val kind = if (quote.attachmentKind == "photo") "Photo" else "File"
    return "$kind"
  }
  return "Message"
}

fun cardAuthor(card: SubthreadCard, roster: List<Member>, me: String?): String {
  // Same precedence as quoteAuthor, minus the assistant case. The chosen name then goes into
  // "{name} started a thread".
  val name = if (me != null && card.createdByPersonId == me) {
    "You"
  } else {
    roster.firstOrNull { it.personId != null && it.personId == card.createdByPersonId }?.name
      ?.trim()?.ifEmpty { null } ?: "Someone in this household"
  }
  return "{name} started a thread".replace("{name}", name)
}

/**
 * A null or blank title reads "Thread"; any other title is trimmed.
 */
fun subthreadTitle(title: String?): String = title?.trim()?.ifEmpty { null } ?: "Thread"

/** The header microphone shows only where dictation is available and the thread can be written to. */
fun headerMicrophoneIsDrawn(dictationAvailable: Boolean, canCompose: Boolean): Boolean =
    dictationAvailable && canCompose

/** What the dictation control is called: it starts a listen, or stops the one running. */
fun dictationControlLabel(listening: Boolean): String = if (listening) "Stop dictation" else "Dictate"

/** The line under the composer while dictating, or after dictation could not start or stopped. */
fun dictationStatus(dictation: DictationState): String = when {
    // Checked in order: a denied permission beats a failure, which beats listening. An empty
    // string means nothing to show, and DictationContent hides it.
    dictation.denied -> "Dictation needs the microphone. Allow it in settings, or keep typing."
    dictation.failed -> "Dictation stopped. Try again, or keep typing."
    dictation.listening -> "Listening. Tap stop when you are done."
    else -> ""
}

@Composable
private fun RetryLabel() {
    Text("Retry answer")
}

@Composable
private fun ConversationNoticeLabel() {
    Text("Pick the answer back up")
}

/** Rejoins an answer the server may still be writing. */
private fun resumeConversation(scope: CoroutineScope, model: ConversationViewModel) {
    // Runs on the given scope, so leaving the screen cancels the resume.
    scope.launch { model.resumeIfAnswering() }
}

/**
 * These helpers each start a single attachment action on the screen's scope and return at once.
 */
private fun attachPhotos(scope: CoroutineScope, model: ConversationViewModel, context: Context, uris: List<Uri>) {
    scope.launch { AttachUrisAction(model, context, uris)() }
}

private fun attachCameraShot(scope: CoroutineScope, context: Context, model: ConversationViewModel, uri: Uri) {
    scope.launch { ReceiptPhotoAction(context, uri, model)() }
}

private fun stageOutcomes(scope: CoroutineScope, model: ConversationViewModel, outcomes: List<AttachmentIntake.Outcome>) {
    scope.launch { AttachOutcomesAction(model, outcomes)() }
}

private fun retryAttachment(scope: CoroutineScope, model: ConversationViewModel, id: String) {
    scope.launch { retryPendingAttachment(model, id) }
}

private fun setPendingUri(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

/**
 * The assistant asked for this person's current location: one fix is read on the device when they
 * agree, and goes with their next message.
 */
@Composable
private fun LocationControl(model: ConversationViewModel) {
    // The control shows the assistant's request and then one of two states: already shared, with
    // an option to withdraw, or not shared, with a button to share.
    val context = LocalContext.current
    val colors = LocalTheme.current
    val shared by model.locationContext.collectAsState()
    var locating by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // One location reader is kept for each context, and its request is cancelled when the control
    // leaves composition.
    val fix = remember(context) { CurrentLocation(context) }
    DisposableEffect(fix) { onDispose { fix.cancel() } }
    // Starting a fix clears any earlier failure and disables the button. A null result marks
    // failure; a found location is handed to the model for the next message.
    val locate = {
        locating = true
        failed = false
        fix.request { found ->
            locating = false
            failed = found == null
            found?.let { model.setLocation(it) }
        }
    }
    // Granting either fine or coarse location is enough to go ahead. Refusing both marks failure.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) locate() else failed = true
    }
    Text(
        AssistantCopy.render("{assistant} asked where you are to answer this.", model.assistantName),
        color = colors.text2,
        style = typeStyle(TypeStep.BODY_SM),
    )
    // Once a location is staged, the user can only withdraw it, by setting null.
    if (shared != null) {
        Text("Your current location goes with your next message.", color = colors.text3, style = typeStyle(TypeStep.CAPTION))
        TextButton(onClick = { model.setLocation(null) }) { Text("Don't share it") }
    } else {
        TextButton(
            onClick = {
                val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
                if (granted) locate() else permission.launch(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                )
            },
            enabled = !locating,
        ) { Text(if (locating) "Finding your location…" else "Share my current location") }
        // The failure text appears after a refused permission or a fix that came back empty.
        if (failed) {
            Text(
                "Your location could not be read. Check that location is on, then try again.",
                color = colors.danger,
                style = typeStyle(TypeStep.CAPTION),
            )
        }
    }
}

/**
 * On-device dictation into this conversation's composer. The engine is checked when it enters
 * composition and closed when it leaves; dictated words go into the draft only while the draft is
 * the one dictation started on.
 */
@Composable
internal fun rememberDictation(model: ConversationViewModel): DictationState {
    val context = LocalContext.current
    // The engine is built once per model with the current context.
    val speech = remember(model) { OnDeviceDictation(context) }
    // The engine is checked when it enters composition. The returned disposable handles leaving.
    DisposableEffect(speech) {
        speech.check()
        DictationDisposable(speech)
    }
    // The denied flag is per model. A grant or a fresh start clears it.
    var denied by remember(model) { mutableStateOf(false) }
    // The target records the draft and the send revision as they were when listening began. Each
    // result is checked against the current draft, revision and sending flag before it replaces
    // the draft; target.applied then records what was written.
    val start: () -> Unit = {
        val target = DictationTarget(model.draft.value, model.dictationSendRevision.value)
        speech.start(model.draft.value) { text ->
            if (target.accepts(model.draft.value, model.dictationSendRevision.value, model.sending.value)) {
                model.draftChanged(text)
                target.applied(text)
            } else {
                // The draft moved on (edited or sent), so this listen no longer belongs to it.
                speech.cancel()
            }
        }
    }
    // The permission result sets denied and starts listening only on a grant.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        denied = !granted
        if (granted) start()
    }
    // Toggle stops a running listen. If none is running, it starts at once when the microphone is
    // allowed, and otherwise asks for permission.
    val toggle: () -> Unit = {
        if (speech.listening) {
            speech.stop()
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            denied = false
            start()
        } else {
            permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // A conversation opened to dictate starts listening once dictation is known to be available.
    LaunchedEffect(speech.available) {
        if (speech.available && model.beginDictation) {
            model.beginDictation = false
            toggle()
        }
    }
    // enabled is false only while the engine is stopping, so the control cannot be toggled again
    // mid-stop.
    return DictationState(
        available = speech.available,
        listening = speech.listening,
        enabled = !speech.stopping,
        denied = denied,
        failed = speech.failed,
        toggle = toggle,
    )
}

/** The dictation line under the composer. */
@Composable
private fun DictationContent(model: ConversationViewModel, dictation: DictationState, status: State<String>) {
    val colors = LocalTheme.current
    val line = status.value
    // Nothing is drawn for an empty status or a thread that cannot be composed to.
    if (line.isEmpty() || !model.canCompose()) return
    Text(
        line,
        Modifier.padding(horizontal = colors.space.s4.dp),
        color = if (dictation.denied || dictation.failed) colors.danger else colors.text3,
        style = typeStyle(TypeStep.CAPTION),
    )
}

/**
 * The message composer: the reply, GIF and attachments staged for the next message above the
 * text field, with the attach menu, the GIF and emoji pickers, and the send control (a stop control
 * while an answer runs).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Composer(
    placeholder: String,
    notice: String?,
    draft: String,
    error: String?,
    uploadStatus: String?,
    reading: TextInPicture.Reading?,
    pending: List<PendingAttachment>,
    assistantName: String,
    askPrivatelyLabel: String,
    onAskPrivately: (() -> Unit)?,
    onPickPhotos: ((List<Uri>) -> Unit)?,
    onCameraShot: ((Uri) -> Unit)?,
    onPastePicture: (() -> Unit)?,
    onOutcomes: ((List<AttachmentIntake.Outcome>) -> Unit)?,
    onGif: ((GiphyClient.Result) -> Unit)?,
    embed: MessageEmbed?,
    onUnstageGif: () -> Unit,
    reply: Pair<String, String>?,
    onCancelReply: () -> Unit,
    busy: Boolean,
    onStop: () -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onRetryAttachment: (String) -> Unit,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onFocused: (() -> Unit)?,
    maxHeight: Dp,
    trailing: @Composable () -> Unit,
) {
    // Composer keeps only local UI state: the menu, the pickers, the focus flag and the camera's
    // pending URI. Everything else comes in as values and callbacks.
    val colors = LocalTheme.current
    val context = LocalContext.current
    // The menu flag is a MutableState so the dropdownMenuItems helper can close it.
    val menuOpen = remember { mutableStateOf(false) }
    var gifOpen by remember { mutableStateOf(false) }
    var emojiOpen by remember { mutableStateOf(false) }
    // writing follows the field's focus and, with the draft, sets the line limit.
    var writing by remember { mutableStateOf(false) }
    val pendingPhotoUri = remember { mutableStateOf<Uri?>(null) }
    val focus = remember { FocusRequester() }
    // Both pickers hand a single chosen URI to onPickPhotos as a one-item list. A cancelled pick
    // gives null and is ignored.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onPickPhotos?.invoke(listOf(uri))
    }
    val pickDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onPickPhotos?.invoke(listOf(uri))
    }
    // The capture contract is remembered so the launcher keeps one instance. Its result goes
    // through onCameraResult with the stored URI.
    val camera = rememberLauncherForActivityResult(remember { ReceiptPicture.Capture() }) { saved ->
        onCameraResult(onCameraShot, pendingPhotoUri, saved)
    }
    // A focus request (a thread opened to write in, or a reply just started) is met once.
    LaunchedEffect(onFocused != null) {
        // The effect is keyed on whether a request exists. Once onFocused clears its source, the
        // key turns false and the effect has nothing to do.
        if (onFocused != null) {
            focus.requestFocus()
            onFocused()
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .background(colors.raised)
            .padding(horizontal = colors.space.s4.dp, vertical = colors.space.s2.dp)
            .testTag(COMPOSER_TAG),
        verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
    ) {
        notice?.let { Text(it, color = colors.text2, style = typeStyle(TypeStep.CAPTION)) }
        // The staged reply uses the same quote bar as messages, never marked deleted, with a click
        // that does nothing.
        reply?.let { (author, line) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { QuoteBar(author, line, false) {} }
                TextButton(onClick = onCancelReply) { Text("Cancel reply") }
            }
        }
        embed?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The staged GIF previews under the fixed key "staged".
                Box(Modifier.weight(1f)) { EmbeddedGif(it, "staged") }
                TextButton(onClick = onUnstageGif) { Text("Remove GIF") }
            }
        }
        // Pictures and other visual attachments scroll sideways as tiles. Other files are listed
        // as rows beneath them.
        if (pending.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(colors.space.s3.dp)) {
                pending.filter { it.isVisual }.forEach { attachment ->
                    PendingTile(attachment, { onRetryAttachment(attachment.id) }, { onRemoveAttachment(attachment.id) })
                }
            }
            pending.filterNot { it.isVisual }.forEach { attachment ->
                PendingRow(attachment, { onRetryAttachment(attachment.id) }, { onRemoveAttachment(attachment.id) })
            }
        }
        // The reading note, upload status and error stack in that order above the input row. The
        // error uses the danger colour.
        reading?.let { TextInPicture.note(it) }?.let { Text(it, color = colors.text3, style = typeStyle(TypeStep.CAPTION)) }
        uploadStatus?.let { Text(it, color = colors.text3, style = typeStyle(TypeStep.CAPTION)) }
        error?.let { Text(it, color = colors.danger, style = typeStyle(TypeStep.CAPTION)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                TextButton(onClick = { writeFlag20(menuOpen, value = true) }, Modifier.semantics { contentDescription = "Add to message" }) {
                    Text("+")
                }
                DropdownMenu(expanded = readFlag19(menuOpen), onDismissRequest = { writeFlag20(menuOpen, value = false) }) {
                    // Photos and files need onPickPhotos. The camera needs onCameraShot. Paste
                    // also needs PastedPicture support on the device. GIF also needs Giphy to be
                    // configured. Emoji is always offered.
                    if (onPickPhotos != null) dropdownMenuItems(pickImage, pickDocument, menuOpen)
                    if (onCameraShot != null) {
                        DropdownMenuItem(text = { Text("Take a picture") }, onClick = {
                            writeFlag20(menuOpen, value = false)
                            takePhoto(context, camera, pendingPhotoUri)
                        })
                    }
                    if (onPastePicture != null && PastedPicture.availableOn(context)) {
                        DropdownMenuItem(text = { Text("Paste picture") }, onClick = {
                            writeFlag20(menuOpen, value = false)
                            onPastePicture()
                        })
                    }
                    if (onGif != null && gifButtonIsDrawn(GiphyClient.configured)) {
                        DropdownMenuItem(text = { Text("GIF") }, onClick = { writeFlag20(menuOpen, value = false); gifOpen = true })
                    }
                    DropdownMenuItem(text = { Text("Emoji") }, onClick = { writeFlag20(menuOpen, value = false); emojiOpen = true })
                    if (onAskPrivately != null) {
                        DropdownMenuItem(text = { Text(askPrivatelyLabel) }, onClick = { writeFlag20(menuOpen, value = false); onAskPrivately() })
                    }
                }
            }
            OutlinedTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focus)
                    .onFocusChanged { writing = it.isFocused }
                    .contentReceiver { content ->
                        // Pictures the keyboard hands over (a GIF, a sticker) are staged like picked files.
                        if (onOutcomes == null) content else KeyboardContent.take(content, context.contentResolver, onOutcomes)
                    }
                    .testTag(COMPOSER_INPUT_TAG),
                placeholder = { Text(placeholder) },
                maxLines = composerMaxLines(writing, draft),
            )
            // While busy, the send control becomes Stop, which calls onStop instead of sending.
            if (busy) {
                TextButton(onClick = onStop) { Text("Stop") }
            } else {
                Box(
                    Modifier
                        .size(colors.hitMin.dp)
                        .clickable(role = Role.Button, onClick = onSend)
                        .semantics { contentDescription = AssistantCopy.render("Send", assistantName) }
                        .testTag(COMPOSER_SEND_TAG),
                    contentAlignment = Alignment.Center,
                ) { SendIcon() }
            }
        }
        trailing()
    }
    if (gifOpen && onGif != null) {
        // Picking a GIF stages it and closes the picker. Closing alone stages nothing.
        GiphyPicker(onSelect = { onGif(it); gifOpen = false }, onClose = { gifOpen = false })
    }
    if (emojiOpen) {
        // Each emoji is added to the end of the draft, and the picker stays open for more.
        EmojiPicker(onSelect = { onDraftChange(draft + it) }, onClose = { emojiOpen = false })
    }
}

/**
 * The assistant's cards under its message: one shared map of the places it named, routes with
 * their directions, and the trips, lists and events it touched.
 */
@Composable
private fun MessageCards(message: ChatMessage, model: ConversationViewModel) {
    // Cards are derived again only when message.cards changes.
    val cards = remember(message.cards) { message.chatCards }
    // A message without cards draws nothing here.
    if (cards.isEmpty()) return
    val context = LocalContext.current
    val theme = LocalTheme.current
    val shape = RoundedCornerShape(theme.radius.inner.dp)
    // Places and directions open in the maps app the phone has.
    val open = { uri: String ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        Unit
    }
    // Each group is drawn in its own bordered box, at most 320 dp wide.
    ChatCardLayout.groups(cards).forEach { group ->
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .background(theme.raised, shape)
                .border(1.dp, theme.line, shape)
                .padding(theme.space.s3.dp),
            verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
        ) {
            when (group) {
                is ChatCardLayout.Group.Places -> {
                    // The map is drawn only when the places have pins. It is requested for the
                    // first place's card.
                    if (ChatCardLayout.pins(group.places).isNotEmpty()) CardMap(message, group.places.first(), model)
                    group.places.forEach { place ->
                        Column(Modifier.fillMaxWidth().clickable(onClickLabel = "Opens in maps") { open(ChatCardLayout.placeUri(place)) }) {
                            Text(place.name, color = theme.text, style = typeStyle(TypeStep.BODY))
                            place.address?.let { Text(it, color = theme.text3, style = typeStyle(TypeStep.CAPTION)) }
                        }
                    }
                }
                is ChatCardLayout.Group.RouteGroup -> {
                    // A route draws its map only when it has pins. The Directions button appears
                    // only when routeUri returns a URI.
                    val pins = ChatCardLayout.pins(group.route)
                    Text(group.route.title, color = theme.text, style = typeStyle(TypeStep.BODY))
                    if (pins.isNotEmpty()) CardMap(message, group.route, model)
                    // Stops are numbered from 1: "1. first stop".
                    group.route.stops.forEachIndexed { index, stop ->
                        Text("${index + 1}. ${stop.name}", color = theme.text2, style = typeStyle(TypeStep.BODY_SM))
                    }
                    ChatCardLayout.routeUri(pins)?.let { uri -> TextButton(onClick = { open(uri) }) { Text("Directions") } }
                }
                is ChatCardLayout.Group.TripGroup -> {
                    Text(group.trip.title, color = theme.text, style = typeStyle(TypeStep.BODY))
                    Text(ChatCardLayout.tripDates(group.trip), color = theme.text3, style = typeStyle(TypeStep.CAPTION))
                }
                is ChatCardLayout.Group.ListGroup -> {
                    Text(group.list.title, color = theme.text, style = typeStyle(TypeStep.BODY))
                    Text(ChatCardLayout.openItems(group.list.openItems), color = theme.text3, style = typeStyle(TypeStep.CAPTION))
                }
                is ChatCardLayout.Group.EventGroup -> {
                    Text(group.event.title, color = theme.text, style = typeStyle(TypeStep.BODY))
                    Text(ChatCardLayout.eventWhen(group.event), color = theme.text3, style = typeStyle(TypeStep.CAPTION))
                }
            }
        }
    }
}

/** A card's map picture, drawn by the server for the card's pins. */
@Composable
private fun CardMap(message: ChatMessage, card: ChatCard, model: ConversationViewModel) {
    // The device density is rounded and held between 1 and 3. Density 2.75 asks for 3, 1.5 for 2,
    // 4.0 for 3 and 0.75 for 1.
    val scale = LocalDensity.current.density.roundToInt().coerceIn(1, 3)
    // The picture state and its load are keyed on the message id and card index, so a different
    // card starts loading again.
    var picture by remember(message.id, card.index) { mutableStateOf<MapPicture>(MapPicture.Loading) }
    LaunchedEffect(message.id, card.index) {
        picture = try {
            val bytes = model.cardMap(message, card, ChatCardLayout.MAP_WIDTH, ChatCardLayout.MAP_HEIGHT, scale)
            // Decoding runs on Dispatchers.Default. Bytes that do not decode give Unavailable
            // instead of an image.
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                ?.let { MapPicture.Shown(it.asImageBitmap()) } ?: MapPicture.Unavailable
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so leaving composition does not turn into Unavailable.
            // Every other exception does.
            throw e
        } catch (_: Exception) {
            MapPicture.Unavailable
        }
    }
    // Each placeholder and each picture keeps the map's width-to-height ratio, so the layout does
    // not jump when the picture arrives.
    val ratio = ChatCardLayout.MAP_WIDTH.toFloat() / ChatCardLayout.MAP_HEIGHT
    when (val shown = picture) {
        is MapPicture.Shown -> Image(shown.image, "Map", Modifier.fillMaxWidth().aspectRatio(ratio), contentScale = ContentScale.Crop)
        // While loading, a ground-coloured box holds the map's space. An unavailable map takes no
        // space at all.
        MapPicture.Loading -> Box(Modifier.fillMaxWidth().aspectRatio(ratio).background(LocalTheme.current.ground))
        MapPicture.Unavailable -> {}
    }
}
