package com.zalvazo.components

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * Overlapping discs, one per name, each ringed in the ground colour so the overlap reads as a
 * stack. Decorative: the caller names the stack as a whole.
 */
@Composable
fun PresenceStack(
    names: List<String>,
    size: DiscSize = DiscSize.REGULAR,
) {
    val t = LocalTheme.current
    // Each disc overlaps the one before it by a third of its side.
    Row(horizontalArrangement = Arrangement.spacedBy((-size.side / 3).dp)) {
        names.forEach { name ->
            Box(Modifier.border(1.5.dp, t.ground, CircleShape)) { Disc(name = name, size = size) }
        }
    }
}

/**
 * A thread's people as a presence stack, with their faces, and the assistant's mark at the end
 * when [includeBobby]. A long press on the stack spells the names out beside it.
 */
@Composable
fun PresenceStackOfPeople(
    members: List<DiscPerson>,
    includeBobby: Boolean = false,
) {
    val t = LocalTheme.current
    val naming = remember { mutableStateOf(false) }
    val names = members.joinToString(", ") { it.name }
    Row(
        Modifier
            .pointerInput(Unit) { awaitEachGesture { awaitDiscPress(naming) } }
            .semantics { contentDescription = names },
        horizontalArrangement = Arrangement.spacedBy((-DiscSize.SMALL.side / 3).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        members.forEach { person ->
            Box(Modifier.border(1.5.dp, t.raised, CircleShape)) {
                Disc(name = person.name, size = DiscSize.SMALL, avatar = person.avatar)
            }
        }
        if (includeBobby) {
            Box(Modifier.size(DiscSize.SMALL.side.dp)) { BobbyMark() }
        }
    }
    // Once named, the names stay for as long as the stack is shown.
    if (naming.value) {
        Text(names, color = t.text3, style = typeStyle(TypeStep.CAPTION))
    }
}
