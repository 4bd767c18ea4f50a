package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.components.BobbyMark
import com.zalvazo.components.Disc
import com.zalvazo.components.DiscPerson
import com.zalvazo.components.DiscSize
import com.zalvazo.components.StructureCard
import com.zalvazo.components.TraceStep
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.media.GiphyClient
import com.zalvazo.net.Attachment
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ContentSafety
import com.zalvazo.net.Member
import com.zalvazo.net.MessageQuote
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle
import com.zalvazo.vision.visionFromWire
import java.math.BigDecimal

// --- Messages and composer --------------------------------------------------------

/**
 * One chat message: the author's mark or avatar with the byline, an optional quote,
 * the body, the edit marker, a shared vision draft and the attachments.
 */
@Composable
private fun MessageRow(
    message: ChatMessage,
    roster: List<Member>,
    assistant: String,
    isOwn: Boolean,
    showSteps: Boolean,
    safeMode: Boolean = false,
    avatarUrl: String? = null,
    loadPicture: (suspend (Attachment, fullSize: Boolean) -> ByteArray?)? = null,
    me: String? = null,
    onQuoteClick: ((MessageQuote) -> Unit)? = null,
) {
    val theme = localTheme.current
    // Preview links are stripped before display, so a message that held only previews ends up with
    // empty text and, unless it is the assistant's, shows no bubble.
    val text = GiphyClient.textWithoutPreviews(message.body)
    // This flag picks the mark over the disc, masks the body in safe mode, and shows the body even
    // when the text is empty.
    val denied = ConversationViewModel.isAssistant(message)
    val tag = ConversationViewModel.author(message, roster, assistant, isOwn)
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The assistant's tag is its bobby mark instead of a letter disc.
            if (denied) {
                Box(modifier = Modifier.size(19.dp), contentAlignment = Alignment.TopStart) {
                    BobbyMark(assistant)
                }
            } else {
                // Own messages get no disc; the byline stands alone.
                if (!isOwn) {
                    Disc(
                        tag,
                        size = DiscSize.SMALL,
                        avatar = DiscPerson.face(message.authorPersonId, roster),
                    )
                }
            }
            Text(
                text = ConversationViewModel.byline(message, roster, assistant, isOwn),
                style = typeStyle(TypeStep.CAPTION),
                color = theme.text3,
            )
        }
        // Reply card above the bubble.
        message.quote?.let { answered ->
            QuoteBar(
                quoteAuthor(answered, roster, assistant, me = me),
                quoteLine(answered),
                answered.deleted,
                { onQuoteClick?.invoke(answered) },
            )
        }
        // The assistant's trace sits above the copy, the structure card below it.
        if (denied) {
            if (showSteps) {
                Box(modifier = Modifier.padding(bottom = theme.space.s3.dp)) {
                    TraceStep(
                        AssistantCopy.render("What {assistant} reached for, step by step", assistant),
                        "stream",
                        highlight = false,
                    )
                }
            }
            // The reply is masked when safe mode is on.
            MessageRichText(
                ContentSafety.mask(text, enabled = safeMode),
                typeStyle(TypeStep.BODY),
                theme.text,
            )
            // The same showSteps flag gates the trace above and this card below, so both appear or
            // neither does.
            if (showSteps) {
                Box(modifier = Modifier.padding(top = theme.space.s3.dp)) {
                    StructureCard(
                        items = listOf(
                            AssistantCopy.render("A shape {assistant} hands back lands here", assistant) to
                                "Anything with rows in it gets a way to put it into the household.",
                        ),
                        trailingLabel = { DEMO_TAKEAWAYS },
                    )
                }
            }
        } else if (text.isNotEmpty()) {
            // Asymmetric bubble corners: the small corner points to the speaker's side.
            val shape = if (isOwn) {
                // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart, so own
                // messages get a small bottom-right corner and others a small bottom-left one.
                RoundedCornerShape(17.dp, 17.dp, 5.dp, 17.dp)
            } else {
                RoundedCornerShape(17.dp, 17.dp, 17.dp, 5.dp)
            }
            val bubble = if (isOwn) theme.chipFill else theme.raised
            // The own bubble's border is drawn in its fill color, so it takes the same 1dp as
            // other bubbles without showing a line.
            val outline = if (isOwn) theme.chipFill else theme.line
            MessageRichText(
                text,
                typeStyle(TypeStep.BODY),
                theme.text,
                modifier = Modifier
                    .widthIn(max = 268.dp)
                    .background(bubble, shape)
                    .border(1.dp, outline, shape)
                    .padding(horizontal = 13.dp, vertical = 9.dp),
            )
        }
        editMarker(message)?.let { note ->
            Text(note, style = typeStyle(TypeStep.CAPTION), color = theme.text3)
        }
        // A shared vision draft reads as a plain list in a thread.
        message.visionDraft
            ?.let { runCatching { visionFromWire(it) }.getOrNull() }
            ?.let { draft ->
                Text(
                    "Review the reading",
                    style = typeStyle(TypeStep.BODY),
                    color = theme.text2,
                )
                // Null fields are dropped, not printed as blank lines. Cents become a plain
                // decimal: 1234 gives "12.34" and 5 gives "0.05", with no exponent form. A draft
                // whose wire form throws while parsing shows nothing at all.
                Text(
                    listOfNotNull(
                        draft.merchant,
                        draft.purchasedDate,
                        draft.currency,
                        draft.totalCents?.let { cents ->
                            BigDecimal(cents).movePointLeft(2).toPlainString()
                        },
                        draft.text,
                    ).joinToString("\n"),
                    color = theme.text,
                )
            }
        for (file in message.attachments) {
            // The local holds the loader the null check below tested, and the lambda calls that
            // same function.
            val load = loadPicture
            // A still picture shows inline only when a loader is given. A GIF of at most
            // 10_485_760 bytes shows nothing here. Every other file, including a larger GIF or a
            // still picture with no loader, gets an attachment tile.
            if (file.isStillPicture && load != null) {
                InlinePicture(file) { full -> load(file, full) }
            } else if (file.isGif && file.byteSize <= 10_485_760L) {
                // GIFs up to 10 MiB get no attachment tile.
            } else {
                AttachmentBlock(file)
            }
        }
    }
}
