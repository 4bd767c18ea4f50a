package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.zalvazo.components.EmptyState
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.telemetry.CrashRecord
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * Shows what happened the last time the app stopped unexpectedly, so it can be read or copied.
 *
 * Nothing is transmitted: the report is only ever displayed here or copied to the clipboard by
 * the user. If no crash has been recorded, the screen says so plainly rather than
 * showing an empty box.
 */
@Composable
fun CrashReportScreen(record: CrashRecord?, onClear: () -> Unit) {
    ScreenView {
        val colors = LocalTheme.current
        Text("Crash report", color = colors.text, style = typeStyle(TypeStep.DISPLAY))
        Text(
            "This report stays on this phone. Nothing is sent anywhere.",
            color = colors.text3, style = typeStyle(TypeStep.CAPTION),
        )

        if (record == null) {
            EmptyState(
                title = "Crash report",
                body = "No crash is recorded. If the app stops unexpectedly, what it said will " +
                    "be here the next time it opens.",
            )
        } else {
            Recorded(record = record, onClear = onClear)
        }
    }
}

/**
 * Shows the recorded headline, its facts, the full report, and the copy and clear actions.
 */
@Composable
private fun Recorded(record: CrashRecord, onClear: () -> Unit) {
    val colors = LocalTheme.current
    val clipboard = LocalClipboardManager.current
    // Keyed on the record, so a newly recorded crash resets the button to "Copy report" instead of
    // keeping "Copied" from the previous one.
    val copied = remember(record) { mutableStateOf(false) }

    // The whole report as one paste-ready block.
    val report = remember(record) { record.render() }

    Column(verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp)) {
        Text(record.headline, color = colors.text, style = typeStyle(TypeStep.BODY))
        Text(record.facts, color = colors.text3, style = typeStyle(TypeStep.CAPTION))
    }

    // The stack trace in a box that scrolls sideways, unwrapped: wrapping a trace makes it
    // unreadable and impossible to paste back accurately.
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
            .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
            .padding(colors.space.s3.dp)
            .horizontalScroll(rememberScrollState()),
    ) {
        // Monospace keeps the trace's indentation and columns aligned. With soft wrap off, long
        // lines extend past the box and are reached by the sideways scroll.
        Text(
            text = report,
            color = colors.text2,
            softWrap = false,
            style = typeStyle(TypeStep.CAPTION).copy(fontFamily = FontFamily.Monospace),
        )
    }

    // The clipboard gets the same rendered text shown in the box, so a paste matches what the user
    // read. Once pressed, the label stays "Copied" for this record even if copied again.
    PrimaryButton(
        label = if (copied.value) "Copied" else "Copy report",
        onClick = {
            clipboard.setText(AnnotatedString(report))
            copied.value = true
        },
    )

    // The minimum size applies to both width and height, so this short text button still gets a
    // full-size touch target.
    TextButton(
        onClick = onClear,
        modifier = Modifier.sizeIn(minWidth = colors.hitMin.dp, minHeight = colors.hitMin.dp),
    ) {
        Text("Clear report", color = colors.danger, style = typeStyle(TypeStep.BODY))
    }
}
