/*
 * Renders a question box over the cross-household view and sends a question into one household's
 * thread. ScopedAsk collects the scope selection, the household list and the ask draft, sending
 * and problem flows from the view model, and shows a note panel instead of the box when no
 * household is in scope. Submitting runs submitAsk in a composition-bound coroutine. It posts
 * straight away when there is one candidate home and opens a home choice when there are several.
 * askQuestion posts, switches into the home, then hands a thread route to the push router.
 * PersonFilterRail shows a fixed Everyone chip with a notice.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.zalvazo.components.BobbyMark
import com.zalvazo.components.NotePanel
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.notifications.PushRoute
import com.zalvazo.notifications.PushRouter
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

@Composable
fun ScopedAsk(model: AggregateViewModel, assistant: String?, placeholder: String) {
    val c = LocalTheme.current
    val selection by model.scope.selected.collectAsState()
    val everything by model.everything.collectAsState()
    val draft by model.ask.draft.collectAsState()
    val sending by model.ask.sending.collectAsState()
    val problem by model.ask.problem.collectAsState()
    val scope = rememberCoroutineScope()
    // A null selection means every household is in scope.
    val scoped = everything.households.count { h ->
        selection?.contains(h.id) ?: true
    }
    // If the selection names ids that match no household, or the list is empty, the note panel
    // replaces the input and the function returns before any field is built.
    if (scoped == 0) {
        NotePanel(
            AssistantCopy.render("{assistant} is not addressable from here", assistant),
            AssistantCopy.render("He answers in a thread, in one household. Open a home to ask.", assistant))
        return
    }
    val field = AssistantCopy.render(placeholder, assistant)
    // One flag gates both the keyboard Send action and the Ask button. A draft of "  " fails
    // isNotBlank, and a send in flight blocks a second one.
    val ready = draft.isNotBlank() && !sending
    // The coroutine comes from rememberCoroutineScope, so a pending ask is cancelled if ScopedAsk
    // leaves composition.
    val ask: () -> Unit = { scope.launch { model.submitAsk() } }

    Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .sizeIn(minHeight = c.hitMin.dp)
                .background(c.ground, CircleShape)
                .border(1.dp, c.line, CircleShape)
                .padding(start = c.space.s3.dp, end = c.space.s1.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
        ) {
            BobbyMark(assistant)
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The hint shows only for an empty string, so a draft of a single space hides it
                // even though Ask stays disabled.
                if (draft.isEmpty()) {
                    Text(field, color = c.text3, style = typeStyle(TypeStep.BODY))
                }
                BasicTextField(
                    value = draft,
                    onValueChange = model.ask::edit,
                    modifier = Modifier.fillMaxWidth().semantics {
                        // The rendered placeholder doubles as the accessibility label, so it is
                        // still announced once text has been typed.
                        contentDescription = field
                    },
                    enabled = !sending,
                    singleLine = false,
                    maxLines = 4,
                    textStyle = typeStyle(TypeStep.BODY).copy(color = c.text),
                    cursorBrush = SolidColor(c.accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { if (ready) ask() }),
                )
            }
            Box(
                modifier = Modifier
                    .sizeIn(minWidth = c.hitMin.dp, minHeight = c.hitMin.dp)
                    .clickable(enabled = ready, role = Role.Button, onClick = ask)
                    .semantics {
                        // The label switches with sending, so assistive tech hears the same word
                        // that is drawn.
                        contentDescription = if (sending) "Asking" else "Ask"
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (sending) "Asking" else "Ask",
                    color = if (ready) c.accentText else c.text3,
                    style = typeStyle(TypeStep.LABEL),
                )
            }
        }
        // Any problem text from the ask state appears below the input row, and nothing is drawn
        // while it is null.
        problem?.let {
            Text(it, color = c.danger, style = typeStyle(TypeStep.BODY_SM))
        }
    }
}

// Asks directly when exactly one home is in scope; otherwise lets the user pick one.
suspend fun AggregateViewModel.submitAsk(
    router: PushRouter = PushRouter.shared,
) {
    if (!ask.canSend) return
    val candidates = homesInScope()
    // With two candidates the chooser opens and nothing is posted. With none, the call returns
    // silently and sets no problem.
    when {
        candidates.size == 1 -> askQuestion(candidates[0], router)
        candidates.size > 1 -> ask.chooseHome(true)
        else -> Unit
    }
}

suspend fun AggregateViewModel.askQuestion(
    home: AggregateHousehold,
    router: PushRouter = PushRouter.shared,
) {
    // This runs before the post, so it happens even when the post yields nothing.
    ask.chooseHome(false)
    // A null post result ends the call, with no household switch and no route sent.
    val asked = ask.post(home.id) ?: return
    switchInto(home.id)
    // The route takes its household id from the post result, not from home.id.
    router.receive(PushRoute.Thread(asked.householdId, asked.threadId, asked.messageId))
}

@Composable
fun PersonFilterRail() {
    val c = LocalTheme.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
    ) {
        // A static chip with no click handler, so the person filter is always Everyone.
        Text(
            text = "Everyone",
            modifier = Modifier
                .background(c.accentSolid, CircleShape)
                .padding(horizontal = c.space.s3.dp, vertical = c.space.s1.dp),
            color = c.onAccent,
            style = typeStyle(TypeStep.CAPTION),
        )
        Text(
            text = "Filtering by person is not available across homes yet.",
            color = c.text3,
            style = typeStyle(TypeStep.CAPTION),
        )
    }
}
