package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme

/**
 * A screen's frame: the ground colour edge to edge, an optional [bar] that stays in place, and
 * below it one scrolling column, padded and spaced by the theme, holding [content].
 */
@Composable
fun ScreenView(
    bar: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = LocalTheme.current
    Column(Modifier.fillMaxSize().background(t.ground)) {
        bar?.invoke()
        // The weight leaves the bar its own height; only the column under it scrolls.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(t.space.s4.dp),
            verticalArrangement = Arrangement.spacedBy(t.space.s4.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
