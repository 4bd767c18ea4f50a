package com.zalvazo.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.net.ChatMessage
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

// The composable for a pending attachment tile, with its thumbnail, progress, retry and
// remove controls, plus two small helpers for the composer and message labels.
@Composable
private fun PendingTile(attachment: PendingAttachment, onRetry: () -> Unit, onRemove: () -> Unit) {
    val colors = LocalTheme.current
    val failed = attachment.state is PendingState.Failed
    val status = attachment.status
    // The tile is twice the minimum hit size, e.g. 96dp when hitMin is 48.
    val size = (colors.hitMin * 2).dp
    val shape = RoundedCornerShape(colors.radius.inner.dp)
    // Decoding runs again only when the thumbnail bytes change. Bytes that cannot be decoded give
    // null, so the tile falls back to the GIF preview or an empty frame.
    val thumbnail = remember(attachment.thumbnail) {
        attachment.thumbnail?.let { bytes ->
            runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull()
        }
    }
    Column(
        modifier = Modifier.width(size),
        verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier.size(size), contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier.fillMaxSize().clip(shape).background(colors.raised)
                    .border(1.dp, if (failed) colors.danger else colors.line, shape)
                    .semantics(mergeDescendants = true) {
                        // The status, when present, follows the filename after a comma, e.g.
                        // "Picture, a.png, Uploading".
                        contentDescription = "Picture, {name}".replace("{name}", attachment.filename) +
                            (status?.let { ", $it" } ?: "")
                    },
                contentAlignment = Alignment.Center,
            ) {
                // A decoded thumbnail takes precedence over the GIF preview.
                if (thumbnail != null) {
                    Image(thumbnail, contentDescription = null, modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop)
                } else if (attachment.gifPreview != null) {
                    GifPreview(attachment.id) { attachment.gifPreview }
                }
                // The progress state is checked before the failed state, so a tile showing
                // progress never shows the retry or alert controls.
                if (attachment.showsProgress) {
                    Box(Modifier.fillMaxSize().background(colors.ground.copy(alpha = 0.45f)))
                    CircularProgressIndicator(
                        modifier = Modifier.size((colors.hitMin.toFloat() / 2).dp),
                        color = colors.accentText,
                    )
                } else if (failed) {
                    Box(Modifier.fillMaxSize().background(colors.ground.copy(alpha = 0.7f)))
                    if (attachment.retryable) {
                        // The minimum size keeps the retry target at least hitMin in both
                        // directions, whatever the label's length.
                        Box(
                            modifier = Modifier.sizeIn(minWidth = colors.hitMin.dp, minHeight = colors.hitMin.dp)
                                .clickable(onClick = onRetry),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("Try again", style = typeStyle(TypeStep.LABEL), color = colors.accentText)
                        }
                    } else GlyphIcon(Glyph.ALERT, GlyphSize.REGULAR, colors.danger)
                }
            }
            // The remove control sits over the frame's corner.
            Box(
                modifier = Modifier.align(Alignment.TopEnd).offset(colors.space.s3.dp, (-colors.space.s3).dp)
                    .size(colors.hitMin.dp).clickable(onClick = onRemove)
                    .semantics {
                        contentDescription = "Remove {name}".replace("{name}", attachment.filename)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Only the padded circle is visible; the surrounding box keeps the full hitMin
                // touch area.
                Box(Modifier.clip(CircleShape).background(colors.raised).padding(colors.space.s1.dp),
                    contentAlignment = Alignment.Center) {
                    GlyphIcon(Glyph.CLOSE, GlyphSize.SMALL, colors.text)
                }
            }
        }
        // Without a status no caption is drawn, so the column holds only the frame.
        if (status != null) {
            Text(
                text = status,
                style = typeStyle(TypeStep.CAPTION),
                color = if (failed) colors.danger else colors.text3,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The composer grows to six lines while writing or once the draft has any text; an empty, idle
 * draft stays on one line.
 */
fun composerMaxLines(writing: Boolean, draft: String): Int =
    if (writing || draft.length > 0) 6 else 1

fun editMarker(message: ChatMessage): String? = when {
    // Regeneration is checked first, so it wins even when editedAt is also set.
    message.regenerated -> "Edited · regenerated"
    message.editedAt != null -> "Edited"
    else -> null
}
