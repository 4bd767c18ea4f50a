package com.zalvazo.screens

import androidx.compose.foundation.background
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
import com.zalvazo.components.ChipTone
import com.zalvazo.components.StateChip
import com.zalvazo.net.TripParticipant
import com.zalvazo.net.TripPet
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle
import com.zalvazo.theme.TypeStep

// Rows that list a trip participant or a pet with chips and an action button.
@Composable
private fun ParticipantRow(
    participant: TripParticipant,
    locked: Boolean,
    onClick: () -> Unit,
) {
    val t = localTheme.current
    // With minHeight set to t.hitMin, the row is never shorter than the theme's minimum hit size,
    // even with one line of text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .padding(horizontal = t.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            participant.name,
            color = t.text,
            style = typeStyle(TypeStep.TITLE),
        )
        // Each tag becomes its own chip, all in the WAITING tone; a participant with no tags shows
        // only the name and the action.
        TripParticipantTags.tags(participant).forEach { tag ->
            StateChip(tag, ChipTone.WAITING)
        }
        // Empty weighted row pushes the action to the end.
        Row(Modifier.weight(1f)) {}
        // RowAction is always placed, even when locked; locking only disables it, so the row keeps
        // the same shape.
        RowAction(
            label = "Take off the trip",
            name = participant.name,
            enabled = !locked,
            onClick = onClick,
        )
    }
}

/**
 * Same layout as ParticipantRow except for the single species chip and the action label; change
 * the two together to keep the list rows matching.
 */
@Composable
private fun PetRow(
    pet: TripPet,
    locked: Boolean,
    onClick: () -> Unit,
) {
    val t = localTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .padding(horizontal = t.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            pet.name,
            color = t.text,
            style = typeStyle(TypeStep.TITLE),
        )
        StateChip(pet.species, ChipTone.WAITING)
        // Empty weighted row pushes the action to the end.
        Row(Modifier.weight(1f)) {}
        RowAction(
            label = "Leave at home",
            name = pet.name,
            enabled = !locked,
            onClick = onClick,
        )
    }
}
