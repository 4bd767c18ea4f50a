/*
 * Draws the count as a caption on a solid accent pill and replaces what accessibility reads with
 * the description.
 */
package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/** The unread count in an accent pill; [description] is what is read out in its place. */
@Composable
fun UnreadPill(
    count: Int,
    description: String,
) {
    val t = LocalTheme.current
    // The count is shown as it is, with no cap, so a large number widens the pill;
    // clearAndSetSemantics keeps the bare digits from being read.
    Text(
        count.toString(),
        color = t.onAccent,
        style = typeStyle(TypeStep.CAPTION),
        modifier = Modifier
            .background(t.accentSolid, RoundedCornerShape(t.radius.pill.dp))
            .padding(horizontal = t.space.s2.dp, vertical = 1.dp)
            .clearAndSetSemantics { contentDescription = description },
    )
}
