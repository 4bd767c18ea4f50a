package com.zalvazo.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Share of the available height offered to the composer, raised to at least
 * [COMPOSER_FLOOR_DP] and never more than the available height.
 */
internal const val COMPOSER_SHARE = 0.4f
internal const val COMPACT_HEADER_BELOW_DP = 560f
internal const val COMPOSER_FLOOR_DP = 64f
internal const val TRANSCRIPT_TAG = "thread.transcript"

/**
 * Example: 800dp gives 320dp, 100dp gives 40dp raised to 64dp, and 50dp gives 64dp capped back to
 * 50dp. The cap runs last, so it wins over the floor, and a negative height yields 0.
 */
internal fun composerMaxHeightDp(availableDp: Float): Float =
    (availableDp * COMPOSER_SHARE)
        .coerceAtLeast(COMPOSER_FLOOR_DP)
        .coerceAtMost(availableDp.coerceAtLeast(0f))

/**
 * Compact only when both hold: with the keyboard hidden the header keeps its full form at any
 * height.
 */
internal fun headerIsCompact(keyboardUp: Boolean, availableDp: Float): Boolean =
    keyboardUp && availableDp < COMPACT_HEADER_BELOW_DP

/**
 * Shared thread-tab column layout: header / transcript / composer.
 *
 * The composer is handed a maximum height derived from [COMPOSER_SHARE] of the
 * available content height. Geometry is governed by measured heights: the
 * transcript is handed exactly what the header and composer leave.
 */
@Composable
fun ThreadColumn(
    modifier: Modifier = Modifier,
    insets: WindowInsets = WindowInsets.ime,
    header: @Composable (compact: Boolean) -> Unit,
    transcript: @Composable BoxScope.() -> Unit,
    composer: @Composable (maxHeight: Dp) -> Unit,
) {
    val density = LocalDensity.current
    // Any nonzero bottom inset, in pixels, counts as the keyboard being up.
    val keyboardUp = insets.getBottom(density) > 0
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(insets.only(WindowInsetsSides.Bottom)),
    ) {
        // maxHeight is taken after the bottom inset padding, so both values use the height left
        // above the keyboard.
        val compact = headerIsCompact(keyboardUp, maxHeight.value)
        val composerMaxHeight = composerMaxHeightDp(maxHeight.value).dp
        // Header slot is clipped to its measured bounds.
        Layout(
            contents = listOf(
                { Box(Modifier.clipToBounds()) { header(compact) } },
                { Box(Modifier.testTag("thread.transcript")) { transcript() } },
                { composer(composerMaxHeight) },
            ),
            modifier = Modifier.fillMaxSize().clipToBounds(),
            measurePolicy = ColumnMeasurePolicy,
        )
    }
}

/**
 * Keeps [scroll] pinned to its end: follows maxValue growth while the reader
 * was at the end, and leaves the position alone once they scroll away or are
 * scrolling.
 */
@Composable
fun StickToEnd(scroll: ScrollState) {
    LaunchedEffect(scroll) {
        var lastMax = scroll.maxValue
        snapshotFlow { scroll.maxValue }.collect { maxValue ->
            val wasAtEnd = scroll.value >= lastMax - 1
            lastMax = maxValue
            // A drag or fling in progress is never overridden.
            if (wasAtEnd && !scroll.isScrollInProgress && scroll.value != maxValue) {
                scroll.scrollTo(maxValue)
            }
        }
    }
}

/**
 * Pads a top-level tab's content by [insets] and consumes them, so nested
 * content does not apply the same insets again.
 */
fun Modifier.tabContent(insets: PaddingValues): Modifier =
    padding(insets).consumeWindowInsets(insets)

/**
 * Shows [content] only while the software keyboard is hidden.
 */
@Composable
fun NavigationWhileKeyboardHidden(content: @Composable () -> Unit) {
    if (WindowInsets.ime.getBottom(LocalDensity.current) == 0) content()
}
