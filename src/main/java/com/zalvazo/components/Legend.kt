package com.zalvazo.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The head of a group of controls: a [SectionLabel], placed by [modifier]. */
@Composable
fun Legend(
    text: String,
    modifier: Modifier = Modifier,
) {
    Box(modifier) { SectionLabel(text) }
}
