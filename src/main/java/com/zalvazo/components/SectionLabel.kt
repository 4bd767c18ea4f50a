package com.zalvazo.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import java.util.Locale

/**
 * Locale.ROOT keeps the casing the same on every device locale. Under a Turkish locale, "i" would
 * otherwise become a dotted capital.
 */
fun sectionLabelDisplayText(text: String): String = text.uppercase(Locale.ROOT)

/**
 * Section head: a short uppercase label in the eyebrow type step, in the dim tier.
 *
 * The accessible name stays the text as given; the uppercasing is cosmetic and is
 * not what a screen reader speaks.
 */
@Composable
fun SectionLabel(text: String) {
    val theme = LocalTheme.current
    Text(
        text = sectionLabelDisplayText(text),
        modifier = Modifier.semantics {
            // Marking this as a heading lets screen readers jump between sections. The description
            // speaks the text as given, not the uppercased copy.
            heading()
            contentDescription = text
        },
        color = theme.text3,
        style = typeStyle(TypeStep.EYEBROW),
    )
}
