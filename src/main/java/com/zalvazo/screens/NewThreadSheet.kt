/*
 * Shows a scrolling form in the household theme that collects a thread title and a mode, then asks
 * the view model to open that thread. The title and mode live in state remembered by this
 * composable, while the assistant name, the creating flag and the create problem are read from the
 * model's state flows. Pressing the button runs openThread in a coroutine tied to this
 * composition.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.components.BackControl
import com.zalvazo.components.Legend
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.TextField
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.Mode
import com.zalvazo.theme.ZalvazoTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/** New thread sheet: a title and a mode. Hands the opened thread to [onOpened]. */
@Composable
fun NewThreadSheet(
    model: ThreadsViewModel,
    onOpened: (ChatThreadSummary) -> Unit,
    onBack: () -> Unit,
) {
    val assistantName by model.assistantName.collectAsState()
    val creating by model.creating.collectAsState()
    // Each collectAsState recomposes the sheet whenever the model emits a new value, so the
    // problem line and the button follow the model without any manual refresh.
    val createProblem by model.createProblem.collectAsState()
    // This scope is cancelled when the sheet leaves composition, and an openThread call still
    // running is cancelled with it.
    val scope = rememberCoroutineScope()
    // An empty title is sent to openThread unchanged; only the field's hint speaks of how it will
    // appear.
    var title by remember { mutableStateOf("") }
    // The mode starts as "automatic" and is replaced by whatever value ThreadModeRows passes to
    // onPick.
    var mode by remember { mutableStateOf("automatic") }

    ZalvazoTheme(Mode.HOUSEHOLD) {
        val theme = LocalTheme.current
        // The background is applied before verticalScroll, so it fills the screen, while the
        // padding comes after it and scrolls with the content.
        Column(
            Modifier
                .fillMaxSize()
                .background(theme.ground)
                .verticalScroll(rememberScrollState())
                .padding(theme.space.s4.dp),
            verticalArrangement = Arrangement.spacedBy(theme.space.s4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BackControl("Back to the conversation", onBack)
            Text(
                "Start a thread",
                color = theme.text,
                style = typeStyle(TypeStep.DISPLAY),
            )
            Text(
                AssistantCopy.render(
                    "A thread is a room in this household. Everyone here can open it.",
                    assistantName,
                ),
                color = theme.text2,
                style = typeStyle(TypeStep.BODY_SM),
            )
            TextField(
                label = "What is it about",
                value = title,
                onValueChange = { title = it },
                hint = "A thread with no name is shown as Untitled.",
            )
            Legend(
                AssistantCopy.render("{assistant} in this thread", assistantName),
            )
            ThreadModeRows(
                mode = mode,
                assistant = assistantName,
                onPick = { mode = it },
            )
            // Shows the create problem, if there is one.
            createProblem?.let {
                Text(it, color = theme.danger, style = typeStyle(TypeStep.CAPTION))
            }
            PrimaryButton(
                "Open it",
                creating,
            ) {
                // If openThread returns null, onOpened is not called and the sheet stays as it is.
                scope.launch { model.openThread(title, mode)?.let(onOpened) }
            }
        }
    }
}
