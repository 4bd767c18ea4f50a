package com.zalvazo

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule

/** Waits up to ten seconds for [text] to be on screen. */
fun ComposeTestRule.waitFor(text: String) = waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
