package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.components.BobbyMark
import com.zalvazo.components.CommitNote
import com.zalvazo.components.StructureCard
import com.zalvazo.components.TraceStep
import com.zalvazo.components.TypingDots
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.AnswerInProgress
import com.zalvazo.net.ContentSafety
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

@Composable
private fun PendingAnswer(progress: AnswerInProgress, assistantName: String, matureContent: Boolean = false) {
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
        // Notice-only progress hides steps, partial text and structure, even when they hold data.
        if (progress.noticeOnly) {
            // Notice-only progress shows a single status line.
            Text(AssistantCopy.render("{assistant} is responding.", assistantName),
                style = typeStyle(TypeStep.BODY), color = t.text2)
        } else {
            // An empty label promotes the tool name to the title with a blank sub-line; a label
            // "Search" with tool "web" shows "Search" over "web".
            progress.steps.forEach { step ->
                TraceStep(step.label.ifEmpty { step.tool },
                    sub = if (step.label.isEmpty()) "" else step.tool, done = step.done)
            }
            // Until the first text arrives, typing dots stand in so the bubble is never blank.
            if (progress.text.isEmpty()) {
                TypingDots("Working on it.")
            } else {
                // Partial text goes through ContentSafety.mask on every recomposition;
                // matureContent defaults to false.
                MessageRichText(ContentSafety.mask(progress.text, matureContent),
                    typeStyle(TypeStep.BODY), t.text)
            }
            if (progress.structure.isNotEmpty()) {
                StructureCard(progress.structure.map { it.text to it.sub }) {
                    // After one tap the note replaces the button for as long as this composable
                    // stays in composition; nothing here sets it back to null.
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
