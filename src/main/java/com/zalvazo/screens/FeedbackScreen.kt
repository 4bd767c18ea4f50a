/*
 * Builds a Compose screen for sending a bug report or feature request, with optional screenshots,
 * and for listing the user's earlier reports. FeedbackScreen creates one FeedbackViewModel and
 * starts its load. It hands that same model to the composer and to the history section. The
 * composer reads the model's kind, text, send, shots and attachProblem flows and writes back
 * through setKind, setText and remove. Picked images and send presses go to attachPickedImage and
 * submitFeedback in a coroutine scope tied to the composition. While send is Sending, the inputs
 * and actions are disabled.
 */
package com.zalvazo.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.StatusLine
import com.zalvazo.net.FeedbackApi
import com.zalvazo.net.FeedbackKind
import com.zalvazo.net.FeedbackReport
import com.zalvazo.net.Household
import com.zalvazo.photos.AttachmentUploading
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Bug reports and feature requests. They are not posted in any thread, and
 * the assistant does not read or answer them.
 */
@Composable
fun FeedbackScreen(
    api: FeedbackApi,
    household: Household?,
    uploading: AttachmentUploading?,
) {
    // Keyed on all three arguments, so a new model with fresh state is built when any of them
    // changes. Otherwise every recomposition reuses the same instance.
    val model = remember(api, household, uploading) { FeedbackViewModel(api, household, uploading) }
    // Keyed on the model, so load runs once per model instance. If the model is replaced, the
    // earlier effect's coroutine is cancelled and load runs on the new one.
    LaunchedEffect(model) { model.load() }
    val colors = LocalTheme.current

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
            Text(
                text = "Bug reports & feature requests",
                color = colors.text,
                style = typeStyle(TypeStep.DISPLAY),
            )
            Text(
                text = "This goes to the people who make Zalvazo. It is not posted in any thread, " +
                    "and the assistant does not read it or answer it.",
                color = colors.text2,
                style = typeStyle(TypeStep.BODY_SM),
            )
        }
        // Both sections get the same model instance, so they read the same flows.
        FeedbackComposer(model)
        FeedbackHistorySection(model)
    }
}

/**
 * Draws a two-option radio group whose selection comes only from the kind passed in. A tap calls
 * pick, and the highlight moves only after the caller passes back a new kind.
 */
@Composable
private fun KindChoice(kind: FeedbackKind, sending: Boolean, pick: (FeedbackKind) -> Unit) {
    val colors = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp)) {
        Text(text = "What is this?", color = colors.text2, style = typeStyle(TypeStep.LABEL))
        Row(
            horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val shape = RoundedCornerShape(colors.radius.inner.dp)
            // Each kind is paired with its visible label. The loop emits exactly two options, BUG
            // and FEATURE.
            for ((choice, label) in listOf(FeedbackKind.BUG to "Bug", FeedbackKind.FEATURE to "Feature")) {
                val selected = kind == choice
                // With weight(1f) on each box, the two options split the row evenly. The minimum
                // height keeps each option at least a full touch target. A selected option gets
                // the chip fill and a thicker accent border.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .sizeIn(minHeight = colors.hitMin.dp)
                        .background(if (selected) colors.chipFill else colors.raised, shape)
                        .border(
                            width = if (selected) 1.5.dp else 1.dp,
                            color = if (selected) colors.accent else colors.line,
                            shape = shape,
                        )
                        .clickable(
                            enabled = !sending,
                            role = Role.RadioButton,
                            onClick = { pick(choice) },
                        )
                        .semantics { this.selected = selected },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (selected) colors.accentText else colors.text2,
                        style = typeStyle(TypeStep.BODY),
                    )
                }
            }
        }
    }
}

/**
 * Renders the kind choice, the body field, the screenshot list, the send button and the send
 * status, all driven by the model's state flows.
 */
@Composable
private fun FeedbackComposer(model: FeedbackViewModel) {
    val colors = LocalTheme.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val kind by model.kind.collectAsState()
    val text by model.text.collectAsState()
    val send by model.send.collectAsState()
    val shots by model.shots.collectAsState()
    val attachProblem by model.attachProblem.collectAsState()
    // Derived by comparing with the Sending object. It locks the kind choice, the text field, the
    // screenshot actions and the button label for as long as a send is in progress.
    val sending = send == FeedbackSend.Sending

    // GetContent hands back null when the user closes the picker without choosing, and then
    // nothing happens. A chosen image is handled in the composition's scope, so that coroutine is
    // cancelled if the composer leaves composition.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? -> if (uri != null) scope.launch { attachPickedImage(context, uri, model) } }

    Column(verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp)) {
        KindChoice(kind = kind, sending = sending, pick = model::setKind)

        Column(verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp)) {
            Text(text = model.bodyLabel, color = colors.text2, style = typeStyle(TypeStep.LABEL))
            val shape = RoundedCornerShape(colors.radius.inner.dp)
            // BasicTextField has no built-in label, so the label text is also set as the field's
            // content description for accessibility services.
            val label = model.bodyLabel
            // The field starts at four lines of height and grows up to twelve. Edits go straight
            // to model.setText, and the shown value comes back through the text flow.
            BasicTextField(
                value = text,
                onValueChange = model::setText,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = colors.hitMin.dp)
                    .background(colors.raised, shape)
                    .border(width = 1.dp, color = colors.line, shape = shape)
                    .padding(colors.space.s3.dp)
                    .semantics { contentDescription = label },
                enabled = !sending,
                textStyle = typeStyle(TypeStep.BODY).copy(color = colors.text),
                maxLines = 12,
                minLines = 4,
                cursorBrush = SolidColor(colors.accent),
            )
            Text(text = model.bodyHint, color = colors.text3, style = typeStyle(TypeStep.CAPTION))
        }

        // Screenshots are offered only when there is a household to store them in.
        val activeHousehold = model.household
        if (model.canAttach && activeHousehold != null) {
            Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                for (shot in shots) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = shot.filename,
                            color = colors.text,
                            style = typeStyle(TypeStep.BODY_SM),
                            modifier = Modifier.weight(1f),
                        )
                        // An uploading shot shows a spinner and a caption, a stored shot shows
                        // nothing extra, and a failed shot shows an error. Remove is offered in
                        // every state.
                        when (shot.state) {
                            FeedbackShot.State.Uploading -> {
                                CircularProgressIndicator(color = colors.accent)
                                Text(
                                    text = "Uploading",
                                    color = colors.text3,
                                    style = typeStyle(TypeStep.CAPTION),
                                )
                            }
                            is FeedbackShot.State.Stored -> {}
                            FeedbackShot.State.Failed ->
                                Text(
                                    text = "This picture did not upload. Remove it and try again.",
                                    color = colors.danger,
                                    style = typeStyle(TypeStep.CAPTION),
                                )
                        }
                        TextAction(label = "Remove", enabled = !sending) { model.remove(shot.id) }
                    }
                }
                // The add link is hidden once four shots are listed. For example, with three shots
                // the link shows, and after a fourth is added it disappears, which matches the "up
                // to four" caption.
                if (shots.size < 4) {
                    TextAction(label = "Add a screenshot", enabled = !sending) { picker.launch("image/*") }
                }
                // The placeholder is replaced with the active household's name, so the caption
                // names where the pictures are stored.
                Text(
                    text = "Optional. Up to four pictures, stored in {household} like any photo."
                        .replace("{household}", activeHousehold.name),
                    color = colors.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
                // Shown only while the model reports an attachment problem. When the value is
                // null, nothing is drawn.
                attachProblem?.let {
                    Text(
                        text = it,
                        color = colors.danger,
                        style = typeStyle(TypeStep.CAPTION),
                    )
                }
            }
        }

        Text(
            text = "Includes app version and device model",
            color = colors.text3,
            style = typeStyle(TypeStep.CAPTION),
        )

        // Whether the button is enabled comes from model.canSend, apart from the sending flag. The
        // sending flag switches only the label and the loading spinner. If the send fails, the
        // failure message appears in an error summary below the button.
        PrimaryButton(
            label = if (sending) "Sending" else "Send",
            loading = sending,
            enabled = model.canSend,
            onClick = { scope.launch { submitFeedback(model) } },
        )
        (send as? FeedbackSend.Failed)?.let { ErrorSummary(listOf(it.message)) }
        // Shown only in the Sent state, so a failure and a success message never appear together.
        if (send == FeedbackSend.Sent) {
            StatusLine("Sent. It is in the list below.")
        }
    }
}

/**
 * Draws a plain text link that is at least a full touch target in both width and height. It uses
 * Role.Button so accessibility services announce it as a button. When enabled is false, taps are
 * ignored.
 */
@Composable
private fun TextAction(label: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = LocalTheme.current
    Box(
        modifier = Modifier
            .sizeIn(minWidth = colors.hitMin.dp, minHeight = colors.hitMin.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(text = label, color = colors.accentText, style = typeStyle(TypeStep.BODY))
    }
}

/**
 * Shows a spinner, an empty note, an error with a retry link, or one card per report, depending on
 * the history state.
 */
@Composable
private fun FeedbackHistorySection(model: FeedbackViewModel) {
    val colors = LocalTheme.current
    val scope = rememberCoroutineScope()
    val history by model.history.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
        SectionLabel("Your reports")
        // The state is captured in h so the Error and Populated branches can smart-cast and read
        // their data. The Populated branch draws one ReportRow per report, in list order.
        when (val h = history) {
            FeedbackHistoryState.Loading ->
                CircularProgressIndicator(color = colors.accent)
            FeedbackHistoryState.Empty ->
                Text(
                    text = "Nothing sent yet.",
                    color = colors.text3,
                    style = typeStyle(TypeStep.BODY_SM),
                )
            is FeedbackHistoryState.Error -> {
                Text(
                    text = h.message,
                    color = colors.text2,
                    style = typeStyle(TypeStep.BODY_SM),
                )
                // Retry is enabled even while a send is in progress. It calls loadFeedbackHistory
                // in this section's own composition scope.
                TextAction(label = "Try again", enabled = true) { scope.launch { loadFeedbackHistory(model) } }
            }
            is FeedbackHistoryState.Populated ->
                for (report in h.reports) ReportRow(report)
        }
    }
}

/**
 * Draws one past report as a bordered card with its kind, its status label and the start of its
 * body.
 */
@Composable
private fun ReportRow(report: FeedbackReport) {
    val colors = LocalTheme.current
    val shape = RoundedCornerShape(colors.radius.inner.dp)
    // Merging descendants makes a screen reader announce the kind, the status and the body
    // together as a single item.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.raised, shape)
            .border(width = 1.dp, color = colors.line, shape = shape)
            .padding(colors.space.s3.dp)
            .semantics(mergeDescendants = true) { },
        verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any kind other than BUG is labelled "Feature".
            Text(
                text = if (report.kindValue == FeedbackKind.BUG) "Bug" else "Feature",
                color = colors.text2,
                style = typeStyle(TypeStep.LABEL),
                modifier = Modifier.weight(1f),
            )
            Text(
                text = report.statusValue.label,
                color = colors.accentText,
                style = typeStyle(TypeStep.LABEL),
            )
        }
        // A null body shows as empty text. Long bodies are cut to three lines.
        Text(
            text = report.body.orEmpty(),
            color = colors.text,
            style = typeStyle(TypeStep.BODY_SM),
            maxLines = 3,
        )
    }
}
