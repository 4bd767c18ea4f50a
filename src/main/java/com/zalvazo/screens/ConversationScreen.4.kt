package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvazo.components.BackControl
import com.zalvazo.components.DiscPerson
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.components.PresenceStackOfPeople
import com.zalvazo.components.ProvenanceBand
import com.zalvazo.generated.Copy
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

// The header of a conversation: the thread title, privacy or subthread icon, presence,
// settings and dictation controls, and the caption and provenance lines beneath them.
@Composable
private fun Header(
  summary: ChatThreadSummary,
  provenance: String,
  members: List<DiscPerson>,
  dictationState: DictationState?,
  onThreadAccessClick: () -> Unit,
  onSettingsClick: () -> Unit,
  onActionClick: () -> Unit,
  onBackClick: () -> Unit,
  inSubthread: Boolean = false,
  subthreadName: String? = null,
  subthreadCount: Int = 0,
  subthreadUnread: Int = 0,
  onSubthreadsClick: () -> Unit = {},
  compact: Boolean = false,
) {
  val colors = localTheme.current
  // Only the exact value "out" switches the provenance band below to its warning style.
  val isOut = summary.bobbyMode == "out"
  val isPrivate = ChatApi.threadIsPrivate(summary.visibility)

  Column(
    Modifier
      .fillMaxWidth()
      .background(colors.raised)
      .padding(horizontal = colors.space.s4.dp)
      .padding(bottom = colors.space.s3.dp),
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      BackControl(label = "Back to threads", onBack = onBackClick)
      // The weight gives the title row all the width left over by the other controls, so a long
      // title is cut short rather than pushing the presence stack and settings out of the header.
      // The row is at least hitMin tall, and tapping the icon, the title or the chevron opens
      // thread access.
      Row(
        Modifier
          .weight(1f)
          .sizeIn(minHeight = colors.hitMin.dp)
          .clickable(onClick = onThreadAccessClick)
          .semantics { contentDescription = "Thread access" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        // A subthread shows the threads glyph; otherwise a lock or hash marks the thread's privacy.
        GlyphIcon(
          glyph = when {
            inSubthread -> Glyph.THREADS
            // Compared with true, so any other result from threadIsPrivate, including null, shows
            // the hash.
            isPrivate == true -> Glyph.LOCK
            else -> Glyph.HASH
          },
          size = GlyphSize.SMALL,
          tint = colors.text3,
        )
        // Kept to one line so the header height stays fixed whatever the title length.
        Text(
          threadTitle(summary),
          color = colors.text,
          style = typeStyle(TypeStep.TITLE),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        GlyphIcon(glyph = Glyph.CHEV, size = GlyphSize.TINY, tint = colors.text3)
      }
      // With no members the presence stack is left out rather than drawn empty.
      if (members.isNotEmpty()) {
        PresenceStackOfPeople(members = members, includeBobby = true)
      }
      Box(
        Modifier
          .size(colors.hitMin.dp)
          .clickable(onClick = onSettingsClick)
          .semantics { contentDescription = "Thread settings" },
        contentAlignment = Alignment.Center,
      ) {
        GlyphIcon(glyph = Glyph.SLIDERS, size = GlyphSize.SMALL, tint = colors.text3)
      }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      TextButton(onClick = onActionClick) {
        Text("\u00b7\u00b7\u00b7")
      }
      // A subthread has no subthreads button of its own.
      if (!inSubthread) {
        SubthreadsButton(
          subthreadCount = subthreadCount,
          subthreadUnread = subthreadUnread,
          onClick = onSubthreadsClick,
        )
      }
      // The dictation control: a mic to start, a stop to end. It is left out entirely when
      // there is no dictation state.
      Spacer(Modifier.weight(1f))
      // The spacer above still pushes everything before it to the start when this control is
      // absent.
      if (dictationState != null) {
        // When enabled is false the control stays visible but ignores taps. Its label and icon
        // follow listening, not enabled.
        Box(
          Modifier
            .size(colors.hitMin.dp)
            .clickable(
              role = Role.Button,
              enabled = dictationState.enabled,
              onClick = dictationState.toggle,
            )
            .background(colors.chipFill, CircleShape)
            .semantics { contentDescription = dictationControlLabel(dictationState.listening) },
          contentAlignment = Alignment.Center,
        ) {
          GlyphIcon(
            glyph = if (dictationState.listening) Glyph.STOP else Glyph.MIC,
            size = GlyphSize.REGULAR,
            tint = colors.accentText,
          )
        }
      }
    }
    // The caption names the parent of a subthread, or otherwise how many members the thread has.
    if (!compact) {
      Text(
        if (inSubthread) "In ${subthreadTitle(subthreadName)}" else Copy.Conversation.membersCount(members.size),
        color = colors.text3,
        style = typeStyle(TypeStep.CAPTION),
        modifier = androidx.compose.ui.Modifier.padding(top = 3.dp),
      )
    }
    // Compact mode drops both the caption and the provenance band, so only the two control rows
    // remain.
    if (!compact) {
      Box(Modifier.padding(top = colors.space.s2.dp)) {
        ProvenanceBand(text = provenance, warn = isOut)
      }
    }
  }
}
