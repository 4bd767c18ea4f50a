package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zalvazo.components.SectionLabel
import com.zalvazo.net.TripDetail
import com.zalvazo.net.TripParticipant
import com.zalvazo.net.TripPet
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

// The "who is going" section: the participant list, the pet list and their add buttons.
@Composable
private fun Who(
    detail: TripDetail,
    readOnly: Boolean,
    onAddPerson: () -> Unit,
    onAddPet: () -> Unit,
    onParticipantClick: (TripParticipant) -> Unit,
    onPetClick: (TripPet) -> Unit,
) {
    val c = LocalTheme.current
    SectionLabel("Who is going")
    // An empty participant list shows a hint line in place of an empty column; pets follow the
    // same rule.
    if (detail.who.isEmpty()) {
        Text("Nobody is on this trip yet.", color = c.text3, style = typeStyle(TypeStep.BODY_SM))
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
            // Each row's click reports its own participant, and readOnly is passed down to the row
            // too.
            detail.who.forEach { person ->
                ParticipantRow(person, readOnly) { onParticipantClick(person) }
            }
        }
    }
    // In read-only mode the add button stays on screen but is disabled rather than removed; the
    // pet button below does the same.
    QuietButton("Add somebody", enabled = !readOnly, onClick = onAddPerson)
    Text("Pets", color = c.text2, style = typeStyle(TypeStep.LABEL))
    if (detail.pets.isEmpty()) {
        Text("No pets on this trip.", color = c.text3, style = typeStyle(TypeStep.BODY_SM))
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
            detail.pets.forEach { pet -> PetRow(pet, readOnly) { onPetClick(pet) } }
        }
    }
    QuietButton("Add a pet", enabled = !readOnly, onClick = onAddPet)
}
