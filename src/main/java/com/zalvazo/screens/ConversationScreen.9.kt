package com.zalvazo.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

// Row that shows a pending attachment with its name, status, and retry and remove actions.
@Composable
private fun PendingRow(
  attachment: PendingAttachment,
  onRetry: () -> Unit,
  onRemove: () -> Unit,
) {
  val colors = LocalTheme.current
  // Failure sets the danger colour on the status.
  val failed = attachment.state is PendingState.Failed
  val status = attachment.status
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
  ) {
    // Weight takes the width left after the actions, so a long filename is ellipsized rather than
    // pushing the buttons off the row.
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      Text(
        attachment.filename,
        color = colors.text,
        style = typeStyle(TypeStep.BODY_SM),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // A null status leaves out the caption line.
      if (status != null) {
        Text(
          status,
          color = if (failed) colors.danger else colors.text3,
          style = typeStyle(TypeStep.CAPTION),
        )
      }
    }
    // Retry shows only for failed, retryable attachments; Remove is always shown.
    if (failed && attachment.retryable) {
      Box(
        modifier =
          Modifier.sizeIn(minHeight = colors.hitMin.dp).clickable(onClick = onRetry),
        contentAlignment = Alignment.Center,
      ) {
        Text("Try again", color = colors.accentText, style = typeStyle(TypeStep.LABEL))
      }
    }
    // The hitMin minimum height keeps the tap target at the theme minimum even though the label
    // text is smaller.
    Box(
      modifier =
        Modifier.sizeIn(minHeight = colors.hitMin.dp).clickable(onClick = onRemove),
      contentAlignment = Alignment.Center,
    ) {
      Text("Remove", color = colors.accentText, style = typeStyle(TypeStep.LABEL))
    }
  }
}
