package com.zalvazo.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.net.TripPlace
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/** Small text action; label + optional detail are one readable string. */
@Composable
private fun RowAction(
    label: String,
    detail: String? = null,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val tokens = LocalTheme.current
    val role = TypeStep.LABEL
    val spec = typeStyle(role)
    // When disabled, the muted color matches clickable(enabled = false), so the label looks inert
    // and ignores taps; the spoken description still includes the detail.
    val color = if (enabled) tokens.accentText else tokens.text3
    // sizeIn comes before clickable, so the tap target is at least hitMin on both axes, and the
    // padding sits inside that area.
    Text(
        text = label,
        color = color,
        style = spec,
        modifier =
            Modifier
                .sizeIn(minWidth = tokens.hitMin.dp, minHeight = tokens.hitMin.dp)
                .clickable(enabled = enabled, role = Role.Button, onClick = { onClick() })
                .semantics { this.contentDescription = if (detail != null) "$label: $detail" else label }
                .padding(tokens.space.s2.dp),
    )
}

/** Elevation-free bordered card. */
@Composable
private fun RowCard(content: @Composable () -> Unit) {
    val tokens = LocalTheme.current
    // One shape is shared by background and border so the fill and outline follow the same
    // corners.
    val shape = RoundedCornerShape(tokens.radius.inner.dp)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = tokens.hitMin.dp)
                .background(tokens.raised, shape)
                .border(1.dp, tokens.line, shape)
                .padding(tokens.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(tokens.space.s1.dp),
    ) {
        content()
    }
}

/** A place line: a labelled "Open in Maps" action (or a quiet caption when there is no location). */
@Composable
private fun PlaceLine(place: TripPlace) {
    val tokens = LocalTheme.current
    val context = LocalContext.current
    // A null uri means there is no location, so a plain caption is shown instead of an action that
    // could not open anything.
    val uri = TripMaps.uri(place)
    if (uri != null) {
        val role = TypeStep.LABEL
        val spec = typeStyle(role)
        Text(
            text = "Open in Maps",
            color = tokens.accentText,
            style = spec,
            modifier =
                Modifier
                    .sizeIn(minHeight = tokens.hitMin.dp)
                    .clickable(role = Role.Button) {
                        // A missing maps handler must not crash the screen.
                        runCatching {
                            // The exception is dropped, so a failed launch gives no feedback to
                            // the user.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                        }
                    }
                    .semantics { this.contentDescription = "Open in Maps: ${place.name}" }
                    .padding(vertical = tokens.space.s2.dp),
        )
    } else {
        // The caption has no click or semantics modifier, so it is read as plain text.
        val role = TypeStep.CAPTION
        val spec = typeStyle(role)
        Text(
            text = "no location yet",
            color = tokens.text3,
            style = spec,
        )
    }
}
