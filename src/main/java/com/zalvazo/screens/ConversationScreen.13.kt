package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme

// Fades the ground colour out over the top edge of the transcript.
@Composable
private fun TranscriptTopFade(modifier: Modifier = Modifier) {
    val p = LocalTheme.current
    // The strip stays solid ground for its top 35%, then fades to fully transparent at its bottom
    // edge.
    Box(
        modifier
            .fillMaxWidth()
            .height(p.space.s6.dp)
            .background(
                Brush.verticalGradient(
                    0f to p.ground,
                    0.35f to p.ground,
                    1f to p.ground.copy(alpha = 0f),
                ),
            ),
    )
}

fun gifButtonIsDrawn(giphyAvailable: Boolean): Boolean = giphyAvailable

/**
 * A drag exactly equal to the threshold is not a reply; only a drag past it counts.
 */
fun isReplySwipe(dragged: Float, threshold: Float): Boolean = dragged > threshold

// the overlay is drawn only once the transcript has scrolled away from the top
fun transcriptTopFadeIsDrawn(scrolledBy: Int): Boolean = scrolledBy > 0
