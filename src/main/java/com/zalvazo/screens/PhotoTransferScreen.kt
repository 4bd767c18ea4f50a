/*
 * Builds the photo backup screen from a PhotosViewModel and provides byteText, which turns a byte
 * count into a short size label. Each state flow the screen reads is collected with
 * collectAsState, so an emission on any of them recomposes the screen. Each switch calls a model
 * setter with the negation of the value collected at the last composition. Below the text panels,
 * the screen shows a pause control, a resume button or neither, depending on whether a run is
 * active and whether anything is pending.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalvazo.components.CheckIcon
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.BigStat
import com.zalvazo.components.SwitchRow
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/** Backup progress and the conditions uploads run under. */
@Composable
fun PhotoTransferScreen(model: PhotosViewModel, assistantName: String) {
    val colors = LocalTheme.current
    // The scope is tied to this composition, so work launched from it is cancelled when the screen
    // leaves the composition.
    val scope = rememberCoroutineScope()

    // Each delegated read subscribes to its flow, and the screen recomposes whenever that flow
    // emits a new value.
    val pending by model.pending.collectAsState()
    val isRunning by model.isRunning.collectAsState()
    val isPaused by model.isPaused.collectAsState()
    val wifiOnly by model.wifiOnly.collectAsState()
    val chargingOnly by model.chargingOnly.collectAsState()
    val includeVideo by model.includeVideo.collectAsState()
    val failedThisRun by model.failedThisRun.collectAsState()
    val note by model.note.collectAsState()

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp)) {
            Text(
                "Backing up",
                color = colors.text,
                style = typeStyle(TypeStep.DISPLAY),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The label follows the count: 1 gives "photo waiting", while 0 or 2 give "photos
                // waiting".
                BigStat(
                    pending.size.toString(),
                    if (pending.size == 1) "photo waiting" else "photos waiting",
                    Modifier.weight(1f),
                )
                // queuedBytes() is a plain call rather than a collected flow, so its value is read
                // again only when some collected state triggers a recomposition.
                BigStat(byteText(model.queuedBytes()), "still to send", Modifier.weight(1f))
            }
            Text(
                when {
                    isPaused -> "Paused. Nothing is moving until you resume."
                    pending.isEmpty() -> "Nothing is waiting. Everything this phone shares is on the box."
                    isRunning -> "Sending now."
                    else -> "It trickles when the app is closed"
                },
                color = colors.text2,
                style = typeStyle(TypeStep.BODY_SM),
            )

            // Items already stored on the box.
            if (model.storedCount() > 0) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
                        .padding(colors.space.s3.dp),
                    horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CheckIcon(colors.safe)
                    // storedCount() is called again here rather than reused from the check above,
                    // and its result fills the {count} placeholder.
                    Text(
                        "{count} already on the box."
                            .replace("{count}", model.storedCount().toString()),
                        color = colors.text2,
                        style = typeStyle(TypeStep.BODY_SM),
                    )
                }
            }

            NotePanel(
                "It trickles when the app is closed",
                "Uploads run fast while this screen is open and slowly when it is not. The system " +
                    "schedules them around battery and network.",
            )

            SectionLabel("Conditions")
            // The lambda captures the value from the last composition, so a tap requests the
            // opposite of what the switch currently shows.
            SwitchRow(
                "Wi-Fi only",
                "Nothing leaves on cellular data.",
                wifiOnly,
            ) { model.setWifiOnly(!wifiOnly) }
            SwitchRow(
                "Only while charging",
                "Kinder to the battery, slower to catch up.",
                chargingOnly,
            ) { model.setChargingOnly(!chargingOnly) }
            SwitchRow(
                "Videos",
                "A tenth of the items and most of the weight.",
                includeVideo,
            ) { scope.launch { model.setIncludeVideo(!includeVideo) } }

            if (failedThisRun > 0) {
                // The {count} placeholder is filled first, and the partly filled text is then
                // passed with assistantName to AssistantCopy.render.
                WarningPanel(
                    "Some of these did not go up",
                    AssistantCopy.render(
                        ("{count} stopped before they were committed. Nothing was lost on the phone, " +
                            "and {assistant} will try them again.")
                            .replace("{count}", failedThisRun.toString()),
                        assistantName,
                    ),
                )
            }

            // The extra panel appears only when the model supplies a non-empty note.
            if (note.isNotEmpty()) {
                NotePanel("Backing up", note)
            }

            // Running shows the pause control, idle with pending items shows the resume button,
            // and idle with an empty queue shows no control.
            if (isRunning) {
                Text(
                    "Pause backup",
                    modifier = Modifier
                        .fillMaxWidth()
                        .sizeIn(minHeight = colors.hitMin.dp)
                        .clickable { model.pause() }
                        .padding(colors.space.s3.dp),
                    color = colors.accentText,
                    style = typeStyle(TypeStep.TITLE),
                )
            } else if (pending.isNotEmpty()) {
                PrimaryButton("Resume backup", onClick = { model.start() })
            }
        }
    }
}

/** Formats a byte count as KB, MB or GB. */
fun byteText(bytes: Long): String {
    // Zero and negative counts both give "0 KB".
    if (bytes <= 0) return "0 KB"
    // Division by a Double keeps the fractional megabytes that the one-decimal formats need.
    val megabytes = bytes / (1024.0 * 1024.0)
    // For example, 3,221,225,472 bytes is 3072 MB and gives "3.0 GB", while 1,572,864 bytes gives
    // "1.5 MB". Below 1 MB, whole kilobytes come from integer division with a floor of 1, so 500
    // bytes gives "1 KB" and 10,240 bytes gives "10 KB". The decimal separator follows the default
    // locale of String.format.
    return when {
        megabytes >= 1024 -> "%.1f GB".format(megabytes / 1024.0)
        megabytes >= 1 -> "%.1f MB".format(megabytes)
        else -> "${maxOf(1L, bytes / 1024)} KB"
    }
}
