/*
 * Manages an on-device vision model: it reads install status from DeviceVision and the download
 * job from ModelDownloads, folds both into one DeviceModelState, and shows the status, progress
 * and the buttons that state allows. Download, resume and retry all go through startDownload,
 * which either starts the download or opens a metered-data dialog whose confirm button starts it
 * with metered data allowed. Deleting pauses the download, removes the files and then re-reads
 * readiness and partial size. The removing flag disables the download and delete buttons while a
 * delete runs.
 */
package com.zalvazo.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.vision.DeviceModel
import com.zalvazo.vision.DeviceModelState
import com.zalvazo.vision.DeviceVision
import com.zalvazo.vision.ModelAction
import com.zalvazo.vision.ModelDownloads
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun DeviceVisionScreen() {
    VisionPalette {
        DeviceVisionContent()
    }
}

@Composable
private fun DeviceVisionContent() {
    val theme = LocalTheme.current
    val context = LocalContext.current
    // remember keeps one DeviceVision across recompositions instead of building a new one each
    // time the screen redraws.
    val vision = remember { DeviceVision(context) }
    val scope = rememberCoroutineScope()
    // Remembering the flow keeps a single subscription across recompositions; job stays null until
    // the flow first emits.
    val job by remember { ModelDownloads.observe(context) }.collectAsState(initial = null)
    var ready by remember { mutableStateOf(false) }
    var partial by remember { mutableStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmMetered by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }

    // Keyed on job, so every change in the download job re-reads ready and partialBytes; otherwise
    // the installed flag and partial size would lag behind a finished or paused download.
    LaunchedEffect(job) {
        ready = vision.ready()
        partial = vision.partialBytes()
    }

    // total is a fixed byte count passed alongside the partial size, so resolve can relate the
    // bytes already present to the full model.
    val state = DeviceModel.resolve(
        supported = vision.supported(),
        installed = ready,
        partial = partial,
        total = 3659530240L,
        job = job,
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(theme.space.s5.dp),
        verticalArrangement = Arrangement.spacedBy(theme.space.s4.dp),
    ) {
        Text("On-device vision", style = MaterialTheme.typography.headlineSmall)
        Text("Read photos on this device.")
        Text("Gemma 4 E4B")
        Text(DeviceModel.status(state))

        error?.let {
            Text(it)
        }

        when (state) {
            is DeviceModelState.Downloading -> {
                // The indicator takes a fraction from 0 to 1, so percent is scaled down; for
                // example 45 becomes 0.45.
                LinearProgressIndicator(
                    progress = { state.percent / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            DeviceModelState.Verifying -> {
                // With no progress value the bar runs indeterminate, because verifying reports no
                // percentage.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            else -> Unit
        }

        // Buttons appear only as DeviceModel.actions returns them for this state and whether files
        // are present.
        DeviceModel.actions(state, hasFiles = vision.hasFiles()).forEach { action ->
            when (action) {
                ModelAction.DOWNLOAD -> Button(
                    onClick = { startDownload(vision, context, { error = it }, { confirmMetered = it }) },
                    enabled = !removing,
                ) { Text("Download model") }
                ModelAction.RESUME -> Button(
                    onClick = { startDownload(vision, context, { error = it }, { confirmMetered = it }) },
                    enabled = !removing,
                ) { Text("Resume download") }
                ModelAction.RETRY -> Button(
                    onClick = { startDownload(vision, context, { error = it }, { confirmMetered = it }) },
                    enabled = !removing,
                ) { Text("Try again") }
                // Pause has no enabled check, so it stays usable while a delete is running.
                ModelAction.PAUSE -> TextButton(onClick = { ModelDownloads.pause(context) }) {
                    Text("Pause")
                }
                ModelAction.DELETE -> DeleteConfirmButton(
                    label = "Delete downloaded model",
                    body = "Delete the downloaded model from this device? You can download a fresh copy afterward.",
                    enabled = !removing,
                ) {
                    // The delete runs in the composition's scope, so leaving the screen cancels
                    // it.
                    scope.launch {
                        removing = true
                        try {
                            // The download job is paused before remove, so the removal is not
                            // started while the job is still running.
                            ModelDownloads.pause(context)
                            vision.remove()
                            error = null
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            error = "Could not delete the model. Wait for photo reading to finish and try again."
                        } finally {
                            ready = vision.ready()
                            partial = vision.partialBytes()
                            removing = false
                        }
                    }
                }
            }
        }

        Text("Downloads use Wi-Fi or an unmetered connection by default.")
        Text("You can send a photo to your household’s model instead.")
        Text("The model downloads from Hugging Face. Its checksum is included in this app.")
    }

    // Confirming closes the dialog and starts with metered data allowed; cancel or dismiss only
    // closes it.
    if (confirmMetered) {
        AlertDialog(
            onDismissRequest = { confirmMetered = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmMetered = false
                        ModelDownloads.start(context, allowMetered = true)
                    },
                ) { Text("Download") }
            },
            dismissButton = {
                TextButton(onClick = { confirmMetered = false }) { Text("Cancel") }
            },
            title = { Text("Use your data connection?") },
            text = {
                Text("This download is over three gigabytes. It may use your mobile data plan.")
            },
        )
    }
}

// On a metered connection the user confirms first; otherwise the download starts right away.
private fun startDownload(
    vision: DeviceVision,
    context: Context,
    setError: (String?) -> Unit,
    setConfirm: (Boolean) -> Unit,
) {
    // Any earlier error is cleared before each new attempt.
    setError(null)
    // A metered connection only raises the dialog; an unmetered one starts at once with metered
    // data disallowed.
    if (vision.metered()) setConfirm(true) else ModelDownloads.start(context, allowMetered = false)
}
