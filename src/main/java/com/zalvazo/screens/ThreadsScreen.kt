/*
 * Draws the thread lists. ThreadsScreen shows the combined list across the homes in view, and
 * HomeThreadsScreen shows one household's threads filed under categories. Both collect their state
 * from a ThreadsViewModel and lay out inside ThreadsColumn, a themed column that scrolls. Any
 * state a screen does not draw itself goes to ThreadsStateBody, whose retry calls model.load.
 * ThreadRow and HomeThreadsRow draw the rows, and each shows an unread badge only for a positive
 * count. threadTitle is where a missing or blank title becomes the untitled copy.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvazo.components.BackControl
import com.zalvazo.components.EmptyState
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.generated.Copy
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.Mode
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.ZalvazoTheme
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/** A thread's title as lists show it; a thread with no name reads as untitled. */
fun threadTitle(thread: ChatThreadSummary): String =
    thread.title?.trim()?.ifEmpty { null } ?: Copy.Threads.untitled

/**
 * The threads surface's root: the threads of the homes in view, with each thread's house named when
 * there are several. Tapping one takes you into its household.
 */
@Composable
fun ThreadsScreen(
    model: ThreadsViewModel,
    onNewThread: () -> Unit,
    onOpen: (Household, ChatThreadSummary) -> Unit,
    onOpenHousehold: (Household) -> Unit,
) {
    val state by model.state.collectAsState()
    // Whether active is null decides three things below: whether the new-thread action shows,
    // whether opening a thread first opens its household, and which empty copy appears.
    val active by model.active.collectAsState()
    // Its only effect is the combinedTruncated caption under a populated list.
    val truncated by model.truncated.collectAsState()
    val assistantName by model.assistantName.collectAsState()
    ThreadsColumn {
        val c = LocalTheme.current
        Text(Copy.Threads.title, color = c.text, style = typeStyle(TypeStep.DISPLAY))
        // A thread is started in one household, so the action waits until there is only one.
        if (active != null) PrimaryButton(Copy.Threads.newAction, onClick = onNewThread)
        // This screen draws Homes, Populated and Empty itself, and every other state falls through
        // to ThreadsStateBody.
        when (val current = state) {
            is ThreadsState.Homes -> {
                // The Homes state shows the unavailable note and then one row per home. Each row
                // opens that household's own list, not a thread.
                NotePanel(
                    Copy.Threads.allUnavailableTitle,
                    AssistantCopy.render(Copy.Threads.allUnavailableBody, assistantName),
                )
                Text(Copy.Threads.homesTitle, color = c.text2, style = typeStyle(TypeStep.LABEL))
                current.rows.forEach { row -> HomeThreadsRow(row) { onOpenHousehold(row.household) } }
            }
            is ThreadsState.Populated -> {
                // Counts the distinct households behind the listed threads, leaving out any thread
                // the model cannot place. With 2 or more homes, the heading, each row's house name
                // and the footnote all appear. With 1 home, none of them does.
                val homes = current.threads.mapNotNull { model.householdOf(it) }.distinct()
                if (homes.size > 1) {
                    Text(
                        Copy.Threads.combinedTitle.replace("{count}", homes.size.toString()),
                        color = c.text2,
                        style = typeStyle(TypeStep.LABEL),
                    )
                }
                // A thread whose household cannot be resolved is skipped, not drawn without a
                // home, so the list can be shorter than current.threads.
                current.threads.forEach { thread ->
                    val household = model.householdOf(thread) ?: return@forEach
                    // The house name is passed only when several homes are listed, so with a
                    // single home each row's second line is just the preview.
                    ThreadRow(thread, household.name.takeIf { homes.size > 1 }) {
                        // From the combined list the thread opens inside its household, so back
                        // returns to that household's own list.
                        if (active == null) onOpenHousehold(household)
                        onOpen(household, thread)
                    }
                }
                if (truncated) Caption(Copy.Threads.combinedTruncated)
                if (homes.size > 1) Caption(AssistantCopy.render(Copy.Threads.combinedFootnote, assistantName))
            }
            // With no active household this shows the combined empty copy. With one, it shows that
            // household's own empty copy, which names the assistant.
            ThreadsState.Empty -> if (active == null) {
                EmptyState(Copy.Threads.combinedEmptyTitle, Copy.Threads.combinedEmptyBody)
            } else {
                EmptyState(Copy.Threads.emptyTitle, AssistantCopy.render(Copy.Threads.emptyBody, assistantName))
            }
            else -> ThreadsStateBody(current, model)
        }
    }
}

/** One household's own threads, filed under its thread categories. */
@Composable
fun HomeThreadsScreen(
    model: ThreadsViewModel,
    household: Household,
    onNewThread: () -> Unit,
    onOpen: (Household, ChatThreadSummary) -> Unit,
    onBack: () -> Unit,
) {
    val state by model.state.collectAsState()
    val assistantName by model.assistantName.collectAsState()
    ThreadsColumn {
        val c = LocalTheme.current
        BackControl(Copy.Threads.homesBack, onBack)
        Text(household.name, color = c.text, style = typeStyle(TypeStep.DISPLAY))
        // The caption fills {role} with the household's role string as it is.
        Caption(Copy.Threads.seat.replace("{role}", household.role))
        PrimaryButton(Copy.Threads.newAction, onClick = onNewThread)
        // Populated threads are filed into sections by model.categories for this household, and
        // the sections' refresh calls model.refresh. Rows never name a house here.
        when (val current = state) {
            is ThreadsState.Populated -> ThreadCategorySections(
                model.categories,
                household.id,
                current.threads,
                onRefresh = { model.refresh() },
            ) { thread -> ThreadRow(thread, null) { onOpen(household, thread) } }
            ThreadsState.Empty ->
                EmptyState(Copy.Threads.emptyTitle, AssistantCopy.render(Copy.Threads.emptyBody, assistantName))
            else -> ThreadsStateBody(current, model)
        }
    }
}

/** What both lists show for loading, no scope, an unavailable server and a failed read. */
@Composable
private fun ThreadsStateBody(state: ThreadsState, model: ThreadsViewModel) {
    // The scope is tied to this composable, so a retry still running is cancelled when this body
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Any state not listed draws nothing. In HomeThreadsScreen that includes Homes, which it does
    // not handle itself.
    when (state) {
        ThreadsState.Loading -> CircularProgressIndicator(color = LocalTheme.current.accent)
        ThreadsState.NoScope -> EmptyState("No home in view", "Choose a home on Home to see its threads.")
        is ThreadsState.Unavailable -> EmptyState(Copy.Threads.unavailableTitle, Copy.Threads.unavailableBody)
        is ThreadsState.Error -> {
            EmptyState("That did not load.", state.message)
            TextButton(onClick = { scope.launch { model.load() } }) { Text("Try again") }
        }
        else -> Unit
    }
}

@Composable
private fun ThreadsColumn(content: @Composable ColumnScope.() -> Unit) {
    ZalvazoTheme(Mode.HOUSEHOLD) {
        val c = LocalTheme.current
        // The padding comes after verticalScroll, so it sits inside the scrolling content and
        // scrolls with it.
        Column(
            Modifier
                .fillMaxSize()
                .background(c.ground)
                .verticalScroll(rememberScrollState())
                .padding(c.space.s4.dp),
            verticalArrangement = Arrangement.spacedBy(c.space.s4.dp),
            content = content,
        )
    }
}

@Composable
private fun Caption(text: String) {
    // The tertiary caption text, used for the seat line, the truncation note and the combined
    // footnote.
    Text(text, color = LocalTheme.current.text3, style = typeStyle(TypeStep.CAPTION))
}

/** A thread: its title, its house when several are listed, the last message, and its unread. */
@Composable
private fun ThreadRow(thread: ChatThreadSummary, home: String?, onClick: () -> Unit) {
    val c = LocalTheme.current
    // A thread with no last message shows the previewNone copy, so the second line always has
    // text.
    val preview = thread.lastMessage?.preview ?: Copy.Threads.previewNone
    // The whole row is clickable, and it is at least the theme's minimum hit height.
    Row(
        Modifier.fillMaxWidth().heightIn(min = c.hitMin.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(c.space.s3.dp),
    ) {
        GlyphIcon(Glyph.THREADS, GlyphSize.SMALL)
        Column(Modifier.weight(1f)) {
            // The title is cut to one line with an ellipsis, and so is the line below it.
            Text(threadTitle(thread), color = c.text, style = typeStyle(TypeStep.TITLE), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // When a house name is given it comes first, joined to the preview by
            // WEATHER_SEPARATOR. listOfNotNull drops a null house, so no separator is left
            // hanging.
            Text(
                listOfNotNull(home, preview).joinToString(WEATHER_SEPARATOR),
                color = c.text3,
                style = typeStyle(TypeStep.CAPTION),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The raw unread count is passed as it is, and UnreadBadge hides zero.
        UnreadBadge(thread.unread)
    }
}

/** A home with the unread across its threads; the count is left out when unknown. */
@Composable
private fun HomeThreadsRow(row: HomeRow, onClick: () -> Unit) {
    val c = LocalTheme.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = c.hitMin.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(c.space.s3.dp),
    ) {
        Text(row.household.name, Modifier.weight(1f), color = c.text, style = typeStyle(TypeStep.TITLE))
        // An unknown count and a zero count both end with no badge: null is skipped here, and zero
        // is dropped inside UnreadBadge.
        row.unread?.let { UnreadBadge(it) }
    }
}

/** Shown only for a positive count. */
@Composable
private fun UnreadBadge(count: Int) {
    // Zero and negative counts draw nothing, so callers can pass the raw count without checking
    // it.
    if (count <= 0) return
    val c = LocalTheme.current
    // The content description reads the count through the unreadLabel copy, so a screen reader
    // hears more than the bare number.
    Box(
        Modifier
            .background(c.accentSolid, CircleShape)
            .padding(horizontal = c.space.s2.dp, vertical = 2.dp)
            .semantics { contentDescription = Copy.Threads.unreadLabel.replace("{count}", count.toString()) },
        contentAlignment = Alignment.Center,
    ) {
        Text(count.toString(), color = c.onAccent, style = typeStyle(TypeStep.CAPTION))
    }
}
