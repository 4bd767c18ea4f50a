/*
 * Runs the assistant's entry screen: it builds an AssistantEntryModel for the household and
 * subject, loads it, and watches which thread it has chosen. When a thread is chosen, a
 * ConversationViewModel is built for it, carrying over any unsent draft. An integer state then
 * switches between the chat, sharing, settings and who-may-ask surfaces. Until a conversation
 * model exists, the screen shows a spinner or the load failure, with a close button. ThreadChooser
 * reads the entry model's threads, current thread and kept state, and passes picks back through
 * model.choose.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.net.AssistantSubject
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PreferencesActiveHouseholdStore
import com.zalvazo.photos.LocalAttachmentUploader
import com.zalvazo.theme.ChromeMode
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.Mode
import com.zalvazo.theme.ZalvazoTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Where the assistant is entered. One [AssistantEntryModel] finds the thread; a thread chooser
 * above the chat lets you move between threads. One [ConversationViewModel] then runs the
 * chosen thread.
 *
 * @param closeTitle what the close button says while the conversation is not yet open.
 */
@Composable
internal fun AssistantEntry(
    household: Household,
    api: HouseholdsApi,
    draft: String,
    closeTitle: String,
    subject: AssistantSubject? = null,
    onBack: () -> Unit,
) {
    val theme = LocalTheme.current
    val context = LocalContext.current
    val uploader = LocalAttachmentUploader.current
    val scope = rememberCoroutineScope()
    // The entry model is rebuilt only when the household id or the subject changes; other changes
    // to the household object keep the same model.
    val model = remember(household.id, subject) {
        AssistantEntryModel(subject, AssistantDoor.live(household, subject, api.client))
    }
    val phase by model.phase.collectAsState()
    val thread by model.current.collectAsState()

    // The conversation for the thread currently chosen. Rebuilt when the chosen thread changes,
    // carrying over the unsent draft; a new entry model starts without one.
    var conversationModel by remember(model) { mutableStateOf<ConversationViewModel?>(null) }
    // Which surface is in view: 0 the chat, 1 sharing, 2 settings, 3 who may ask.
    var detail by remember { mutableStateOf(0) }

    // System Back from a secondary surface returns to the chat.
    BackHandler(enabled = detail != 0, onBack = { detail = 0 })
    // The phase guard means a model whose phase has already moved past LOADING is not loaded again
    // when this effect runs.
    LaunchedEffect(model) {
        if (model.phase.value == AssistantEntryModel.Phase.LOADING) model.load()
    }
    val chosenId = thread?.id
    // Keyed on the thread id rather than the thread object, so updates to the same thread's
    // contents do not rebuild its conversation.
    LaunchedEffect(chosenId) {
        val chosen = thread ?: return@LaunchedEffect
        // If the conversation already runs this thread, it is kept as is, along with its draft and
        // state.
        if (chosen.id == conversationModel?.thread?.value?.id) return@LaunchedEffect
        // The previous conversation's unsent draft wins, and the draft parameter is used only when
        // no conversation exists yet. For example, after typing "hi" in thread A and picking
        // thread B, B opens with "hi".
        val carriedDraft = conversationModel?.draft?.value ?: draft
        val active = PreferencesActiveHouseholdStore(context.applicationContext)
        conversationModel = ConversationViewModel(
            household, chosen, api, ChatApi(api.client), active, uploader,
        ).also {
            it.draftChanged(carriedDraft)
            // The caret starts in the composer.
            it.focusComposer = true
        }
        // Every switch of thread returns the view to the chat surface.
        detail = 0
    }

    // The fallback after ?: renders only while conversationModel is null, because let here yields
    // the Unit result of key rather than null.
    conversationModel?.let { converse ->
        key(converse) {
            val converseThread by converse.thread.collectAsState()
            val roster by converse.roster.collectAsState()
            val applied by converse.accessApplied.collectAsState()
            // load and then collectIfPending run once for each conversation model, in that order.
            LaunchedEffect(converse) {
                converse.load()
                converse.collectIfPending()
            }
            when (detail) {
                // Sharing
                1 ->
                    ThreadAccessScreen(
                        household = converse.household,
                        thread = converseThread,
                        roster = roster,
                        assistantName = converse.assistantName,
                        applied = applied,
                        onChangeBobbyMode = { setting -> scope.launch { converse.setBobbyMode(setting) } },
                        onChangeVisibility = { value -> scope.launch { converse.setVisibility(value) } },
                        onOpenWhoMayAsk = { detail = 3 },
                        onBack = { detail = 0 },
                    )
                // Settings
                2 -> {
                    // The settings model is remembered per thread id while the settings surface is
                    // shown. Leaving the surface drops it from composition, so reopening settings
                    // builds a fresh one.
                    val settings = remember(converseThread.id) {
                        ThreadSettingsViewModel(converse.household, converseThread, ChatApi(api.client), converse.assistantName)
                    }
                    val settingsThread by settings.thread.collectAsState()
                    // Each new thread value from settings is handed to the conversation through
                    // adopt, so the chat takes on the settings model's version of the thread.
                    LaunchedEffect(settingsThread) { converse.adopt(settingsThread) }
                    // A deleted thread closes the whole entry through onBack instead of returning
                    // to the chat.
                    ThreadSettingsScreen(settings, onBack = { detail = 0 }, onDeleted = onBack)
                }
                // Who may ask
                3 ->
                    WhoMayAskScreen(converse.household, converse.assistantName, roster) {
                        detail = 0
                    }
                else -> Column {
                    // choose updates model.current, and the id-keyed effect above then builds the
                    // conversation for the new thread.
                    ThreadChooser(model) { scope.launch { model.choose(it) } }
                    ConversationScreen(
                        model = converse,
                        onBack = onBack,
                        onOpenAccess = { detail = 1 },
                        onOpenSettings = { detail = 2 },
                    )
                }
            }
        }
    } ?: ScreenView {
        // A non-null problem for the current phase replaces the spinner with the failure panel.
        val failure = model.problem(phase)
        if (failure != null) {
            NotePanel("That did not load.", failure)
        } else {
            CircularProgressIndicator(color = theme.accent)
            Text(
                text = "Opening the conversation…",
                color = theme.text3,
                style = typeStyle(TypeStep.BODY_SM),
            )
        }
        // The close button shows in both the loading and the failed states, so the user can always
        // leave before the chat opens.
        QuietButton(title = closeTitle, onClick = { onBack() })
    }
}

/**
 * A dropdown for choosing which thread to be in, with the line from [AssistantThread.keptLine]
 * under it when there is one; a thread that is not remembered reads in the danger colour.
 */
@Composable
private fun ThreadChooser(model: AssistantEntryModel, onPick: (ChatThreadSummary) -> Unit) {
    val threads by model.threads.collectAsState()
    val current by model.current.collectAsState()
    val kept by model.kept.collectAsState()
    var open by remember { mutableStateOf(false) }
    // With no current thread the title is empty, so the label reads just "In ".
    val title = current?.let { threadTitle(it) } ?: ""
    // The theme read inside this block is the chat-mode theme, so the chooser takes chat colours
    // whatever mode surrounds it.
    ZalvazoTheme(Mode.CHAT) {
        ChromeMode(Mode.CHAT)
        val theme = LocalTheme.current
        Column(Modifier.fillMaxWidth().background(theme.raised)) {
            // The Box gives the DropdownMenu the row as its anchor, at the top start.
            Box(Modifier.padding(horizontal = theme.space.s4.dp), contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .sizeIn(minHeight = theme.hitMin.dp)
                        .clickable(role = Role.Button) { open = true }
                        .semantics {
                            contentDescription = "Choose the thread"
                            // The state description carries the current thread title, so assistive
                            // technology announces which thread is open.
                            stateDescription = title
                        },
                    horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "In $title",
                        color = theme.text2,
                        style = typeStyle(TypeStep.LABEL),
                        maxLines = 1,
                    )
                    GlyphIcon(glyph = Glyph.CHEV_DOWN, size = GlyphSize.TINY, tint = theme.text3)
                }
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    threads.forEach { summary ->
                        val selected = summary.id == current?.id
                        DropdownMenuItem(
                            onClick = { open = false; onPick(summary) },
                            modifier = Modifier.semantics { this.selected = selected },
                            text = { Text(threadTitle(summary)) },
                            trailingIcon = if (selected) {
                                { GlyphIcon(glyph = Glyph.CHECK, size = GlyphSize.TINY, tint = LocalTheme.current.accent) }
                            } else null,
                        )
                    }
                }
            }
            // keptLine can return null, in which case no caption line appears. Only NOT_REMEMBERED
            // switches the caption to the danger colour.
            AssistantThread.keptLine(kept)?.let { line ->
                Text(
                    text = line,
                    color = if (kept == AssistantEntryModel.Kept.NOT_REMEMBERED) theme.danger else theme.text3,
                    style = typeStyle(TypeStep.CAPTION),
                    modifier = Modifier.padding(start = theme.space.s4.dp, end = theme.space.s4.dp, bottom = theme.space.s2.dp),
                )
            }
            // The divider separates the chooser from the conversation below it in the same column.
            HorizontalDivider(color = theme.line)
        }
    }
}
