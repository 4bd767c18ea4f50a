/*
 * Shows a vertical list of radio rows, one per thread mode, so the user can pick how the assistant
 * takes part in a thread. Each label and hint is passed through AssistantCopy.render with the
 * assistant name before display. Tapping a row hands that row's mode key back through onPick.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zalvazo.components.RadioRow
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.theme.LocalTheme

/** Ordered thread mode options; labels and hints are rendered with the assistant's name. */
val THREAD_MODES: List<Pair<String, Pair<String, String>>> = listOf(
    "automatic" to ("Answer automatically" to "He reads everything here and replies when he can help."),
    "mentioned" to ("Only when mentioned" to "Quiet until someone types @{assistant}."),
    "out" to ("Stay out" to "He never reads this thread."),
)

@Composable
fun ThreadModeRows(mode: String, assistant: String?, isPrivate: Boolean = false, onPick: (String) -> Unit) {
    val colors = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
        THREAD_MODES.forEach { (value, texts) ->
            val (label, hint) = texts
            val l = AssistantCopy.render(label, assistant)
            val h = AssistantCopy.render(hint, assistant)
            // The extra note appears only on the "out" row, and only when the thread is private.
            val note = if (isPrivate && value == "out") "Nothing from here is sent to the model." else null
            // The selected row is found by comparing strings with the mode key, so a mode outside
            // the three keys leaves every row unselected.
            RadioRow(l, h, mode == value, note) { onPick(value) }
        }
    }
}
