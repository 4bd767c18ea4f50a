package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ChipTone
import com.zalvazo.components.StateChip
import com.zalvazo.net.Attachment
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

// Draws one attachment: its name and detail, its state chips, and its ingest summary text.
@Composable
private fun AttachmentBlock(attachment: Attachment) {
    val t = localTheme.current
    // Background and border share one rounded shape so the outline follows the fill's corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
            .padding(t.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s2.dp),
    ) {
        Text(
            text = AttachmentText.name(attachment),
            style = typeStyle(TypeStep.BODY),
            color = t.text,
        )
        Text(
            text = AttachmentText.detail(attachment),
            style = typeStyle(TypeStep.CAPTION),
            color = t.text3,
        )

        if (attachment.showsStates) {
            Row(horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
                // Whenever states are shown, "Stored" always leads the row.
                StateChip(text = "Stored", tone = ChipTone.SAFE)
                // Only documents get the understanding chip; it turns SAFE once understood and
                // stays WAITING until then.
                if (attachment.isDocument) {
                    StateChip(
                        text = AttachmentText.understanding(attachment),
                        tone = if (attachment.isUnderstood) ChipTone.SAFE else ChipTone.WAITING,
                    )
                }
            }
        }

        // The ingest summary is text read out of the file; the caption below marks it as such.
        val summary = attachment.ingestSummary
        // Both the summary and its caption need showsStates and a non-empty summary, so a null or
        // empty summary shows neither.
        if (attachment.showsStates && !summary.isNullOrEmpty()) {
            Text(
                text = summary,
                style = typeStyle(TypeStep.BODY_SM),
                color = t.text2,
            )
            // The caption comes only with a summary, so it always sits directly under the text it
            // describes.
            Text(
                text = "This was read out of a file somebody uploaded, and is shown as " +
                    "plain text. Nothing in it is followed.",
                style = typeStyle(TypeStep.CAPTION),
                color = t.text3,
            )
        }
    }
}
