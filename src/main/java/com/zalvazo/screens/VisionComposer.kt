/*
 * Turns a picked image into a VisionDraft, lets the person review and edit it, and hands the
 * result to the conversation model. Picking an image launches readPicture with the screen's state
 * holders, which fill the bytes, reading flag, error and local draft. The model's draft drives the
 * chip row, and copying it into localDraft opens VisionReview. VisionReview never owns the draft:
 * each edit builds a copy and passes it back through onDraftChange. Applying sends the draft to
 * model.setVisionDraft. The total is typed as a decimal string and stored as whole cents.
 */
package com.zalvazo.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zalvazo.theme.LocalTheme
import com.zalvazo.vision.DeviceVision
import com.zalvazo.vision.NativeReading
import com.zalvazo.vision.PictureReader
import com.zalvazo.vision.VisionDraft
import com.zalvazo.vision.wire
import java.math.BigDecimal
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The composer's read-a-picture controls. A text button opens the system
 * content picker; the picked image is read on this device and the resulting
 * `VisionDraft` can be reviewed and edited before it is applied.
 */
@Composable
fun VisionComposer(model: ConversationViewModel) {
    VisionPalette {
        VisionComposerContent(model)
    }
}

@Composable
private fun VisionComposerContent(model: ConversationViewModel) {
    val colors = LocalTheme.current
    val context = LocalContext.current
    // remember keeps one DeviceVision and one reader across recompositions, so every pick and
    // every frame read uses the same instances while this composable stays in composition.
    val deviceVision = remember { DeviceVision(context) }
    val reader = remember { NativeReading.live(context) }
    val scope = rememberCoroutineScope()

    // The picked image's bytes.
    val photoBytesState = remember { mutableStateOf<ByteArray?>(null) }
    // Each state is kept both as a holder and as a delegated var over that same holder.
    // readPicture receives the holder and writes to it from its coroutine, and the var reads what
    // it wrote.
    var photoBytes by photoBytesState
    val localDraftState = remember { mutableStateOf<VisionDraft?>(null) }
    var localDraft by localDraftState
    val readingState = remember { mutableStateOf(false) }
    var reading by readingState
    val readErrorState = remember { mutableStateOf<String?>(null) }
    var readError by readErrorState
    var showError by remember { mutableStateOf(false) }
    var showViaServer by remember { mutableStateOf(false) }
    // What read the current local draft.
    val localReaderState = remember { mutableStateOf<PictureReader?>(null) }
    var localReader by localReaderState

    // The holder is kept because the send-photo path passes it to readPicture. modelDraft is the
    // model's current draft, and it controls the chip row below.
    val modelDraftState = model.visionDraft.collectAsState()
    val modelDraft by modelDraftState
    val modelReader by model.visionReader.collectAsState()
    // The progress bar shows when either the local reading flag or this flag from the model is
    // true.
    val readingPicture by model.readingVideo.collectAsState()

    // Seed the conversation model's per-frame reader with the live reader.
    LaunchedEffect(model, deviceVision) {
        model.setDeviceFrameReader { bytes -> reader.read(bytes) }
    }

    // GetContent passes a null uri when the picker is cancelled, and then nothing is launched.
    val picturePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                // Clearing the local reader first makes the reader line fall back to the model's
                // reader until a new one is set.
                localReader = null
                // Read on this phone first, then by the server, then as text alone.
                readPicture(
                    deviceVision, uri, readingState, readErrorState, localDraftState, photoBytesState,
                    reader, model, localReaderState,
                )
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = colors.space.s4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row {
            // The button is disabled while reading is true, so a second pick cannot start during a
            // read.
            TextButton(onClick = { picturePicker.launch("image/*") }, enabled = !reading) {
                Text("Read a picture\u2026")
            }
        }

        if (reading || readingPicture) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text("Reading picture on this device\u2026")
        }

        // The error text shows whenever one is set. The Show error button appears only when
        // picture bytes are held, because the send dialog needs them.
        readError?.let {
            Text(it)
            if (photoBytes != null) {
                TextButton(onClick = { showError = true }, enabled = !reading) { Text("Show error") }
            }
        }

        // This block shows only while the model holds a draft. Picture note copies that draft into
        // localDraft, which opens the review dialog. Remove clears the model's draft, the bytes
        // and the local reader together.
        modelDraft?.let { draft ->
            Row {
                TextButton(onClick = { localDraft = draft }) { Text("Picture note") }
                TextButton(
                    onClick = {
                        model.setVisionDraft(null)
                        photoBytes = null
                        localReader = null
                    },
                ) { Text("Remove") }
            }
            (localReader ?: modelReader)?.let { readerInfo ->
                Text(readerInfo.line)
                if (readerInfo.onPhone) {
                    Text("Ready to send. Photo stays on this device.")
                }
            }
        }
    }
    // The review dialog stays open while localDraft is non-null. Each edit replaces localDraft and
    // recomposes the dialog with the new copy. Applying also clears readError.
    localDraft?.let { draft ->
        VisionReview(
            draft = draft,
            reader = localReader ?: modelReader,
            onDraftChange = { localDraft = it },
            onDismiss = { localDraft = null },
            onApply = {
                model.setVisionDraft(it)
                localDraft = null
                readError = null
            },
            onShowError = if (photoBytes != null) { { showError = true } } else null,
        )
    }
    // Confirm closes the dialog before anything else, then returns early if no bytes are held.
    if (showError) {
        AlertDialog(
            onDismissRequest = { showError = false },
            confirmButton = {
                TextButton(onClick = {
                    showError = false
                    val bytes = photoBytes ?: return@TextButton
                    scope.launch {
                        // The photograph goes to the hosted model, and its reading is merged into
                        // the draft under review.
                        readPicture(model, bytes, readingState, readErrorState, localDraftState, modelDraftState, localReaderState)
                    }
                }) { Text("Send photo") }
            },
            dismissButton = { TextButton(onClick = { showError = false }) { Text("Cancel") } },
            title = { Text("Picture error") },
            text = { Text("Send the photograph to your hosted model?") },
        )
    }
    if (showViaServer) {
        Dialog(onDismissRequest = { showViaServer = false }) {
            Surface {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    DeviceVisionScreen()
                    TextButton(onClick = { showViaServer = false }) { Text("Close") }
                }
            }
        }
    }
}

/**
 * A dialog that edits a draft it does not own. Every edit calls onDraftChange with a copy and
 * records the edited field's key mapped to "person" in fieldSources. Only the total keeps local
 * text, so input that is not yet a valid amount can stay in the field.
 */
@Composable
private fun VisionReview(
    draft: VisionDraft,
    reader: PictureReader?,
    onDraftChange: (VisionDraft) -> Unit,
    onDismiss: () -> Unit,
    onApply: (VisionDraft) -> Unit,
    onShowError: (() -> Unit)?,
) {
    val colors = LocalTheme.current
    // The total's text comes from totalCents: 1234 becomes "12.34" through movePointLeft(2), and
    // null becomes an empty string. Because it is remembered, the text is not reset by each new
    // draft.
    var totalText by remember { mutableStateOf(draft.totalCents?.let { BigDecimal(it).movePointLeft(2).toPlainString() ?: "" } ?: "") }
    var reviewError by remember { mutableStateOf(false) }
    // When totalCents changes, the text is parsed back to cents and rewritten only if the two
    // differ. Typing "12.3" gives 1230, which matches the draft, so the text is not reformatted to
    // "12.30".
    LaunchedEffect(draft.totalCents) {
        val shown = try { totalText.takeIf { it.isNotBlank() }?.let { BigDecimal(it).movePointRight(2).longValueExact() } } catch (_: Exception) { null }
        if (shown != draft.totalCents) totalText = draft.totalCents?.let { BigDecimal(it).movePointLeft(2).toPlainString() } ?: ""
    }
    LaunchedEffect(draft) {
        // reviewError is set for any non-blank total that is not an exact non-negative cent count.
        // For example, "1.234" makes longValueExact throw, and "-1" gives -100.
        reviewError = totalText.isNotBlank() && try { BigDecimal(totalText).movePointRight(2).longValueExact() < 0 } catch (_: Exception) { true }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(colors.space.s5.dp),
                verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
            ) {
                Text("Review the reading", style = MaterialTheme.typography.titleLarge)
                Text("Check the reading before sending.")
                reader?.let { Text(it.line) }

        OutlinedTextField(
            value = draft.text,
            onValueChange = { onDraftChange(draft.copy(text = it.take(12000), fieldSources = draft.fieldSources + ("text" to "person"))) },
            label = { Text("Description") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = draft.merchant ?: "",
            onValueChange = { onDraftChange(draft.copy(merchant = it.take(300).takeIf { v -> v.isNotBlank() }, fieldSources = draft.fieldSources + ("merchant" to "person"))) },
            label = { Text("Merchant") },
        )
        // The date is only cut to 10 characters, and a blank value becomes null. Its format is not
        // checked here.
        OutlinedTextField(
            value = draft.purchasedDate ?: "",
            onValueChange = { onDraftChange(draft.copy(purchasedDate = it.take(10).takeIf { v -> v.isNotBlank() }, fieldSources = draft.fieldSources + ("purchased_date" to "person"))) },
            label = { Text("Purchased date (YYYY-MM-DD)") },
        )
        // Uppercasing with Locale.ROOT keeps the result the same whatever the device locale is.
        // The result is then cut to 3 characters.
        OutlinedTextField(
            value = draft.currency ?: "",
            onValueChange = { onDraftChange(draft.copy(currency = it.uppercase(Locale.ROOT).take(3).takeIf { v -> v.isNotBlank() }, fieldSources = draft.fieldSources + ("currency" to "person"))) },
            label = { Text("Currency code") },
        )
        OutlinedTextField(
            value = totalText,
            onValueChange = {
                totalText = it
                reviewError = it.isNotBlank() && try {
                    val decimal = BigDecimal(it)
                    decimal.movePointRight(2).longValueExact().takeIf { cents -> cents >= 0 } == null
                } catch (_: Exception) { true }
                if (!reviewError) {
                    val cents = if (it.isBlank()) null else try {
                        BigDecimal(it).movePointRight(2).longValueExact().takeIf { total -> total >= 0 }
                    } catch (_: Exception) { null }
                    onDraftChange(draft.copy(totalCents = cents, fieldSources = draft.fieldSources + ("total_cents" to "person")))
                }
            },
            label = { Text("Total (e.g. 12.34)") },
            isError = reviewError,
        )
        // Each item is editable; an edit replaces that item in place.
        draft.items.forEachIndexed { index, item ->
            OutlinedTextField(
                value = item.description,
                onValueChange = { edited ->
                    onDraftChange(draft.copy(items = draft.items.toMutableList().also { it[index] = item.copy(description = edited.take(500)) }, fieldSources = draft.fieldSources + ("items" to "person")))
                },
                label = { Text("Items ${index + 1}") },
            )
            // A blank field clears the quantity. Otherwise only finite, non-negative numbers are
            // applied. Because the field's value comes from the draft, rejected input does not
            // stay on screen.
            OutlinedTextField(
                value = item.quantity?.toString() ?: "",
                onValueChange = { edited ->
                    if (edited.isBlank()) {
                        onDraftChange(draft.copy(items = draft.items.toMutableList().also { it[index] = item.copy(quantity = null) }, fieldSources = draft.fieldSources + ("items" to "person")))
                    } else {
                        edited.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }?.let { value ->
                            onDraftChange(draft.copy(items = draft.items.toMutableList().also { it[index] = item.copy(quantity = value) }, fieldSources = draft.fieldSources + ("items" to "person")))
                        }
                    }
                },
                label = { Text("Quantity") },
            )
            // The amount is shown as a decimal built from cents. An edit such as "1.005" fails
            // longValueExact and is dropped, so the field keeps the draft's amount.
            OutlinedTextField(
                value = item.amountCents?.let { BigDecimal(it).movePointLeft(2).toPlainString() } ?: "",
                onValueChange = { edited ->
                    if (edited.isBlank()) {
                        onDraftChange(draft.copy(items = draft.items.toMutableList().also { it[index] = item.copy(amountCents = null) }, fieldSources = draft.fieldSources + ("items" to "person")))
                        return@OutlinedTextField
                    }
                    try {
                        val cents = BigDecimal(edited).movePointRight(2).longValueExact().takeIf { amount -> amount >= 0 } ?: return@OutlinedTextField
                        onDraftChange(draft.copy(items = draft.items.toMutableList().also { it[index] = item.copy(amountCents = cents) }, fieldSources = draft.fieldSources + ("items" to "person")))
                    } catch (_: Exception) { return@OutlinedTextField }
                },
                label = { Text("Item amount") },
            )
            // Removing by index shifts the later items down. The index comes from the list this
            // composition iterated.
            TextButton(onClick = { onDraftChange(draft.copy(items = draft.items.toMutableList().also { it.removeAt(index) }, fieldSources = draft.fieldSources + ("items" to "person"))) }) { Text("Remove item") }
        }
        if (reviewError) Text("The model did not return a usable reading. You can edit the recognized text or send the photograph to your hosted model.")

            // Before applying, a JSON object is built from kind, text and each entry of wire()'s
            // "fields" object, then passed to VisionDraft.parse. Any exception, including a failed
            // cast of fields, sets reviewError and skips onApply. The parse result is discarded,
            // and the unchanged draft is what gets applied.
            Button(onClick = {
                try {
                    val payload = buildJsonObject {
                        put("kind", JsonPrimitive(draft.kind))
                        put("text", JsonPrimitive(draft.text))
                        (draft.wire()["fields"] as JsonObject).forEach { (key, value) -> put(key, value) }
                    }
                    VisionDraft.parse(payload.toString())
                    onApply(draft)
                } catch (_: Exception) { reviewError = true }
            }, enabled = !reviewError) { Text("Apply draft to composer") }
                // This button appears only when the caller passes a callback, which
                // VisionComposerContent does only while picture bytes are held.
                onShowError?.let { TextButton(onClick = it) { Text("Show error") } }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        }
    }
}
