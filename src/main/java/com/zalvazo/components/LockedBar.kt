/*
 * Draws a full-width, rounded, outlined bar with a small lock in the tertiary colour and the
 * reason in the secondary text colour.
 */
package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/** Stands where the composer would be when nothing can be written: a lock and the reason. */
@Composable
fun LockedBar(text: String) {
    val t = LocalTheme.current
    // The minimum height is the theme's hit minimum, so the bar is at least as tall as a tappable
    // control though it has no click; background and border are given the same rounded shape so
    // their corners line up.
    Row(
        Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
            .padding(horizontal = t.space.s3.dp, vertical = t.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
    ) {
        GlyphIcon(Glyph.LOCK, GlyphSize.SMALL, t.text3)
        // The text has no line cap, so a long reason wraps and the bar grows taller.
        Text(text, color = t.text2, style = typeStyle(TypeStep.BODY_SM))
    }
}
