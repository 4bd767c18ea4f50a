package com.zalvazo.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvazo.net.Avatar
import com.zalvazo.photos.Faces
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * The letter a disc shows for [name]: its first character, upper-cased, or "?" when the name is
 * blank. A character outside the basic plane (an emoji) counts as one.
 */
fun discInitial(name: String): String {
    val trimmed = name.trim()
    if (trimmed.isEmpty()) return "?"
    return String(Character.toChars(trimmed.codePointAt(0))).uppercase()
}

/**
 * A person as a round disc: their face when [avatar] is set and its picture loads, otherwise
 * the initial of [name] ("?" while there is none). Decorative: the name beside it is what is read out.
 */
@Composable
fun Disc(
    name: String?,
    size: DiscSize = DiscSize.REGULAR,
    avatar: Avatar? = null,
) {
    val t = LocalTheme.current
    // The face is fetched through the shared cache; until it arrives (or when it fails) the
    // initial shows.
    var face by remember(avatar) { mutableStateOf<ByteArray?>(null) }
    LaunchedEffect(avatar) { face = avatar?.let { Faces.shared.bytes(it) } }
    val content = face?.let { DiscContent.Face(it) } ?: DiscContent.Initial(discInitial(name.orEmpty()))
    Box(
        Modifier
            .size(size.side.dp)
            .clip(CircleShape)
            .background(t.chipFill)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        when (content) {
            is DiscContent.Face -> {
                val bitmap = remember(content.bytes) {
                    BitmapFactory.decodeByteArray(content.bytes, 0, content.bytes.size)?.asImageBitmap()
                }
                if (bitmap != null) {
                    Image(bitmap, null, Modifier.size(size.side.dp), contentScale = ContentScale.Crop)
                } else {
                    DiscLetter(discInitial(name.orEmpty()), size)
                }
            }
            is DiscContent.Initial -> DiscLetter(content.letter, size)
        }
    }
}

@Composable
private fun DiscLetter(letter: String, size: DiscSize) {
    // The line height follows the size too, so the letter sits centred in the smallest disc.
    Text(
        letter,
        color = LocalTheme.current.accentText,
        style = typeStyle(TypeStep.LABEL).copy(fontSize = size.text.sp, lineHeight = size.text.sp),
    )
}
