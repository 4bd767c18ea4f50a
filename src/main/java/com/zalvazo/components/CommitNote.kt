/*
 * Renders the given text as a full-width caption on the chip fill, in the secondary text colour.
 */
package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/** The note at a card's foot saying what became of committing it. */
@Composable
fun CommitNote(text: String) {
    val t = LocalTheme.current
    // The fill comes before the padding, so the 13 by 11 dp inset lies inside the coloured band.
    Text(
        text,
        color = t.text2,
        style = typeStyle(TypeStep.CAPTION),
        modifier = Modifier
            .fillMaxWidth()
            .background(t.chipFill)
            .padding(horizontal = 13.dp, vertical = 11.dp),
    )
}
