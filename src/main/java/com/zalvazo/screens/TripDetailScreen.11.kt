package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ChevronIcon
import com.zalvazo.net.TripList
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

@Composable
private fun PackingRow(list: TripList, locked: Boolean, onOpen: () -> Unit, onRemove: () -> Unit) {
    val colors = LocalTheme.current
    Row(
        Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = colors.hitMin.dp)
            .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
            .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
            .padding(horizontal = colors.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this inner row is clickable, so a tap on the trailing action never also opens the
        // list. Its own hitMin height keeps the open target full height.
        Row(
            Modifier
                .weight(1f)
                .sizeIn(minHeight = colors.hitMin.dp)
                .clickable(role = Role.Button, onClick = onOpen),
            horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text the leftover width, so the chevron stays at the row's end
            // however long the title is.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
            ) {
                Text(list.title, style = typeStyle(TypeStep.TITLE), color = colors.text)
                Text(
                    TripPlanFormat.open(list.openItems),
                    style = typeStyle(TypeStep.CAPTION),
                    color = colors.text3,
                )
            }
            ChevronIcon()
        }
        // This is called even for a locked list, with !locked as its third argument; the title
        // goes in beside the action label.
        RowAction(
            "Take off the trip",
            list.title,
            !locked,
            onRemove,
        )
    }
}
