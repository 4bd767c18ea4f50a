/*
 * Draws three small dots whose opacity rises and falls without end, all driven by one infinite
 * transition. The row clears its children's semantics and is read out only as the label.
 */
package com.zalvazo.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme

/** Three pulsing dots while an answer is on its way; [label] is what is read out. */
@Composable
fun TypingDots(label: String) {
    val t = LocalTheme.current
    // The transition is remembered, so the pulse carries on across recompositions instead of
    // restarting.
    val pulse = rememberInfiniteTransition(label = "typing-dots")
    Row(
        Modifier.clearAndSetSemantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(t.space.s1.dp),
    ) {
        // Each dot fades from 0.3 to full opacity over 600 ms and back, one cycle of 1200 ms; the
        // offsets come out as 0, 200 and 400 ms for indices 0, 1 and 2.
        repeat(3) { index ->
            // Each dot starts a fifth of a second after the one before it, so the pulse travels.
            val alpha by pulse.animateFloat(
                initialValue = 0.3f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(600),
                    RepeatMode.Reverse,
                    initialStartOffset = StartOffset(index * 200),
                ),
                label = "typing-dot",
            )
            // Alpha comes before background, so the fill is drawn at the animated opacity.
            Box(Modifier.size(6.dp).alpha(alpha).background(t.text3, CircleShape))
        }
    }
}
