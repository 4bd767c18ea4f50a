package com.zalvazo.screens

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.zalvazo.components.DiscPerson
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.theme.Mode
import com.zalvazo.theme.ZalvazoTheme
import kotlinx.coroutines.delay

/** Swipe distance, in dp, that quotes a bubble as a reply. */
const val REPLY_SWIPE_DP = 60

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
    // Keyed on the value, so each new non-null thread is delivered once and null does nothing. The
    // request is cleared through threadOpened before the caller navigates.
    LaunchedEffect(nextThread) {
        nextThread?.let {
            model.threadOpened()
            onOpenThread(it)
        }
    }

    // These flags are remembered per model, so a different model starts on the conversation again.
    // Returning early skips everything below, including the remembered and collected state.
    var showThreadLists by remember(model) { mutableStateOf(false) }
    if (showThreadLists) {
        ThreadListsScreen(model) { showThreadLists = false }
        return
    }

    var showSubthreads by remember(model) { mutableStateOf(false) }
    var subthreadFrom by remember(model) { mutableStateOf<ChatMessage?>(null) }
    var showNewSubthread by remember(model) { mutableStateOf(false) }
    // The new-subthread sheet outranks the subthreads list. Closing it clears all three flags, so
    // it always comes back to the conversation, not the list.
    if (subthreadFrom != null || showNewSubthread) {
        NewSubthreadSheet(model, subthreadFrom) {
            subthreadFrom = null
            showNewSubthread = false
            showSubthreads = false
        }
        return
    }
    if (showSubthreads) {
        SubthreadsScreen(model, { showNewSubthread = true }, { showSubthreads = false })
        return
    }

    val dictation = rememberDictation(model)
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
    // Checked once per context instead of on every recomposition.
    val canPictureReceipts = remember(context) { ReceiptPicture.availableOn(context) }

    val scroll = rememberScrollState()
    // Runs whenever the state or the answer changes, and scrolls to whatever the maximum is at
    // that moment.
    LaunchedEffect(uiState, answer) { scroll.animateScrollTo(scroll.maxValue) }
    StickToEnd(scroll)

    // Scroll offset of each placed message, by id, for jumping to it.
    val placed = remember(model) { mutableStateMapOf<String, Int>() }
    // The request is cleared through jumped first. If no offset is recorded for the id, nothing
    // scrolls, but the highlight is still removed after HIGHLIGHT_MILLIS.
    LaunchedEffect(jumpTo) {
        val id = jumpTo ?: return@LaunchedEffect
        model.jumped()
        // Stops 120 px above the message so it isn't pinned to the top edge. For example, an
        // offset of 500 scrolls to 380, and an offset of 80 scrolls to 0.
        placed[id]?.let { scroll.animateScrollTo((it - 120).coerceAtLeast(0)) }
        delay(HIGHLIGHT_MILLIS)
        model.unhighlight(id)
    }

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

/** The order message actions are listed in. */
private val MESSAGE_ACTIONS_ORDER = listOf(
    "Reply", "Create thread", "Copy message", "Edit message", "Retry answer", "Report response", "Delete message"
)

/**
 * How long a jumped-to message stays highlighted, 1.6 seconds.
 */
internal const val HIGHLIGHT_MILLIS = 1600L

internal const val COMPOSER_TAG = "thread.composer"

internal const val COMPOSER_INPUT_TAG = "thread.composer.input"

internal const val COMPOSER_SEND_TAG = "thread.composer.send"

internal const val COMPOSER_MAX_LINES = 6
