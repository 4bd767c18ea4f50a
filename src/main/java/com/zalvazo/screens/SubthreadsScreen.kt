/*
 * Renders a conversation's thread list and a sheet for creating a new thread, both driven by
 * ConversationViewModel. The list screen collects three state flows from the model (rows, a loaded
 * flag and a failed flag) and triggers a load for each model. It maps those flows through
 * subthreadsState to show a spinner, an error or empty message, or clickable rows. Tapping a row
 * asks the model to open that thread and then closes the screen. The sheet seeds an editable name
 * from the chosen message, calls the model's suspending createSubthread, and closes only when that
 * call returns no error string.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.TextField
import com.zalvazo.generated.Copy
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.SubthreadRow
import com.zalvazo.theme.Mode
import com.zalvazo.theme.ZalvazoTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle
import java.time.ZonedDateTime

import kotlinx.coroutines.launch

/**
 * Threads list state: loading / error / empty / populated. An error only shows
 * when there are no rows to fall back on.
 */
fun subthreadsState(loaded: Boolean, failed: Boolean, rows: List<SubthreadRow>): String =
    when {
        // Not loaded wins over every other case, so a failure flag raised before loaded becomes
        // true still shows the spinner.
        !loaded -> "loading"
        // Example: loaded=true, failed=true with two cached rows skips this branch and the next,
        // returning "populated", so existing rows stay visible instead of the error.
        failed && rows.isEmpty() -> "error"
        rows.isEmpty() -> "empty"
        else -> "populated"
    }

@Composable
fun SubthreadsScreen(
    model: ConversationViewModel,
    onNew: () -> Unit,
    onClose: () -> Unit,
) {
    val subthreads by model.subthreads.collectAsState()
    val loaded by model.subthreadsLoaded.collectAsState()
    val failed by model.subthreadsFailed.collectAsState()

    // Keyed on model, so loadSubthreads runs on first composition and again only when a different
    // model instance is passed. Recompositions caused by the collected flows do not reload.
    LaunchedEffect(model) { model.loadSubthreads() }
    // System back closes the screen, the same as the BackControl below.
    BackHandler(onBack = onClose)

    ZalvazoTheme(mode = Mode.HOUSEHOLD) {
        val c = localTheme.current
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(c.ground)
                .verticalScroll(rememberScrollState())
                .padding(c.space.s4.dp),
            verticalArrangement = Arrangement.spacedBy(c.space.s4.dp),
        ) {
            BackControl(label = "Back to threads", onBack = onClose)
            Text("Threads", color = c.text, style = typeStyle(TypeStep.DISPLAY))

            // Starts a new thread from this screen.
            TextButton(onClick = onNew) { Text(Copy.Subthreads.newThread) }
            // The branches must match subthreadsState's strings exactly; any other value falls to
            // else and draws the rows.
            when (subthreadsState(loaded, failed, subthreads)) {
                "loading" -> CircularProgressIndicator(color = c.accent)
                "error" -> EmptyState("That did not load.", "Could not load this conversation\u2019s threads. Try again.")
                "empty" -> EmptyState(
                    "No threads yet",
                    "Start a thread from a message, or here, to take a side conversation out of the main chat.",
                )
                else -> subthreads.forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(min = c.hitMin.dp)
                            .clickable(onClickLabel = "Opens the thread") {
                                // openSubthread is called before onClose, so the model already
                                // holds the selected thread when the caller leaves this screen.
                                model.openSubthread(row)
                                onClose()
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(c.space.s3.dp),
                    ) {
                        GlyphIcon(Glyph.THREADS, GlyphSize.SMALL, c.text3)
                        // weight(1f) gives this column the width left after the icon and badge, so
                        // a long title is ellipsized instead of pushing the badge off the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                subthreadTitle(row.title),
                                color = c.text,
                                style = typeStyle(TypeStep.TITLE),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            // ZonedDateTime.now() is read each time this row composes, so the
                            // time-based detail text only changes when the row recomposes.
                            Text(
                                subthreadDetail(row.messageCount, row.lastActivityAt, ZonedDateTime.now()),
                                color = c.text3,
                                style = typeStyle(TypeStep.CAPTION),
                            )
                        }
                        // The badge appears only for a positive count; zero draws nothing.
                        if (row.unread > 0) {
                            Box(
                                modifier = Modifier
                                    .background(c.accentSolid, CircleShape)
                                    .padding(horizontal = c.space.s2.dp, vertical = 2.dp)
                                    .semantics { contentDescription = Copy.Subthreads.unreadCount(row.unread) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(row.unread.toString(), color = c.onAccent, style = typeStyle(TypeStep.CAPTION))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Modal with a seeded default title the user can edit before confirming. */
@Composable
fun NewSubthreadSheet(model: ConversationViewModel, message: ChatMessage?, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on message: passing a different message reseeds the name and drops the user's edits.
    // The same message keeps the typed text across recompositions.
    var name by remember(message) { mutableStateOf(ConversationViewModel.defaultSubthreadName(message)) }
    var creating by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }

    // Back is disabled while a create request is running, so the sheet cannot be dismissed
    // mid-request.
    BackHandler(enabled = !creating, onBack = onDone)
    ZalvazoTheme(mode = Mode.HOUSEHOLD) {
        val c = localTheme.current
        Column(
            modifier = Modifier.fillMaxSize().background(c.ground)
                .verticalScroll(rememberScrollState())
                .padding(c.space.s4.dp),
            verticalArrangement = Arrangement.spacedBy(c.space.s4.dp),
        ) {
            BackControl(label = "Back to threads", onBack = onDone)
            Text("Create thread", color = c.text, style = typeStyle(TypeStep.DISPLAY))
            TextField(
                label = "Thread name",
                value = name,
                onValueChange = { name = it },
            )
            problem?.let { Text(it, color = c.danger, style = typeStyle(TypeStep.CAPTION)) }
            PrimaryButton(
                label = if (creating) "Creating\u2026" else "Create thread",
                enabled = !creating,
            ) {
                // Stops a second tap that arrives before the disabled state recomposes, so only
                // one createSubthread call is started.
                if (creating) return@PrimaryButton
                creating = true
                problem = null
                // The coroutine belongs to this composable's scope, so it is cancelled if the
                // sheet leaves composition before the call returns.
                scope.launch {
                    val err = model.createSubthread(name, message)
                    creating = false
                    // A null result means success and closes the sheet. A non-null string is shown
                    // as the error and the sheet stays open for another try with the same name.
                    if (err != null) problem = err else onDone()
                }
            }
        }
    }
}
