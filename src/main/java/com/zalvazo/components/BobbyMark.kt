package com.zalvazo.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.zalvazo.R
import com.zalvazo.copy.AssistantCopy

/**
 * Bobby's mark, drawn from its drawable resource. The content description names
 * the assistant through [AssistantCopy].
 */
@Composable
fun BobbyMark(
    assistantName: String? = null,
) {
    // assistantName goes through even when null; AssistantCopy.render decides the wording for that
    // case.
    Image(
        painter = painterResource(R.drawable.ic_bobby_mark),
        contentDescription = AssistantCopy.render("{assistant}", assistantName),
    )
}
