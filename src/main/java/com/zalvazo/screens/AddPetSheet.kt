/*
 * Renders a sheet where a trip can take pets already recorded in the household or take a newly
 * entered pet. AddPetSheet reads two flows from TripDetailViewModel: petPhase chooses between
 * spinner, error and list and gates the controls, while householdPets supplies the rows. Taps run
 * as coroutines in the composition's scope, with a row calling bringPet and the button calling
 * addPet, and both are blocked while the phase is Submitting. HouseholdPetRow draws one pet and
 * only reports taps, leaving the action to the sheet.
 */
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ChipTone
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.StateChip
import com.zalvazo.components.TextField
import com.zalvazo.net.TripPet
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/**
 * Add-a-pet sheet from the trip detail. It shows the household's existing
 * pets to Bring first, offering a new pet afterwards.
 *
 * Type, space and radius resolve from the theme.
 */
@Composable
fun AddPetSheet(
    model: TripDetailViewModel,
    onDone: () -> Unit,
) {
    val theme = LocalTheme.current
    val phase by model.petPhase.collectAsState()
    val household by model.householdPets.collectAsState()
    // The scope belongs to this composition, so coroutines launched from taps are cancelled if the
    // sheet leaves the composition.
    val scope = rememberCoroutineScope()

    // Cleared only after a successful add, so a failed submit keeps what was typed.
    var name by remember { mutableStateOf("") }
    var species by remember { mutableStateOf("") }

    // Keyed on tripId, so preparePets runs on first composition and again only if the trip id
    // changes, not on every recomposition.
    LaunchedEffect(model.tripId) { model.preparePets() }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(theme.space.s3.dp)) {
            Text("Which pets are coming?", style = typeStyle(TypeStep.DISPLAY), color = theme.text)

            SectionLabel("The household's pets")
            when (val p = phase) {
                AddPetPhase.Loading ->
                    CircularProgressIndicator(color = theme.accent)

                is AddPetPhase.Error -> {
                    ErrorSummary(listOf(p.message))
                    // The error replaces the list; a new pet can still be added below.
                    Text(
                        "The household's pets could not be read. A new one can still be added below.",
                        style = typeStyle(TypeStep.CAPTION),
                        color = theme.text3,
                    )
                }

                // Submitting shares this branch so the list stays on screen during an add or bring
                // instead of falling back to the spinner; the rows come from householdPets, not
                // from the phase.
                AddPetPhase.Submitting, is AddPetPhase.Populated -> {
                    // An empty household gets a note rather than an empty column.
                    if (household.isEmpty()) {
                        Text(
                            "No pets recorded in this household yet.",
                            style = typeStyle(TypeStep.BODY_SM),
                            color = theme.text3,
                        )
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp)) {
                            household.forEach { pet ->
                                val coming = model.isComing(pet)
                                // Every row receives the same submitting flag, so while any add or
                                // bring is running no row accepts a tap.
                                HouseholdPetRow(
                                    pet = pet,
                                    coming = coming,
                                    submitting = phase is AddPetPhase.Submitting,
                                    onBring = { scope.launch { model.bringPet(pet) } },
                                )
                            }
                        }
                    }
                }
            }

            SectionLabel("A new pet")
            TextField(
                label = "Name",
                value = name,
                onValueChange = { name = it },
                singleLine = true,
            )
            TextField(
                label = "What kind of animal",
                value = species,
                onValueChange = {
                    species = it
                },
                singleLine = true,
            )

            // isNotBlank treats whitespace as empty, so name "Rex" with species "  " leaves the
            // button disabled, as does any Submitting phase.
            val canAdd = phase !is AddPetPhase.Submitting && name.isNotBlank() && species.isNotBlank()
            // The fields are cleared inside the coroutine only after addPet returns true; a false
            // result leaves both fields as typed.
            PrimaryButton(
                label = "Add and bring",
                onClick = { scope.launch { if (model.addPet(name, species)) { name = ""; species = "" } } },
                loading = phase is AddPetPhase.Submitting,
                enabled = canAdd,
            )
            // Done is never disabled, so the sheet can be closed during Submitting as well.
            QuietButton(title = "Done", onClick = { onDone() })
        }
    }
}

/**
 * One household pet as a tappable row; taps are off when the pet is already coming or a submit is
 * in progress.
 */
@Composable
private fun HouseholdPetRow(
    pet: TripPet,
    coming: Boolean,
    submitting: Boolean,
    onBring: () -> Unit,
) {
    val theme = LocalTheme.current
    // Background and border come before clickable so the ripple stays within the rounded shape,
    // and padding comes after it so the padded edges are part of the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Minimum touch target from the theme.
            .sizeIn(minHeight = theme.hitMin.dp)
            .background(theme.raised, RoundedCornerShape(theme.radius.inner.dp))
            .border(1.dp, theme.line, RoundedCornerShape(theme.radius.inner.dp))
            .clickable(enabled = !coming && !submitting, role = Role.Button, onClick = { onBring() })
            .padding(horizontal = theme.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = pet.name,
            style = typeStyle(TypeStep.TITLE),
            color = if (coming) theme.text3 else theme.text,
        )
        StateChip(pet.species, ChipTone.WAITING)
        // An empty weighted Row takes the leftover width and pushes the status text to the right
        // end.
        Row(modifier = Modifier.weight(1f)) {}
        // A coming pet also has its name dimmed to text3.
        if (coming) {
            // Already on the trip — show it rather than offer it again.
            Text(
                text = "coming",
                style = typeStyle(TypeStep.CAPTION),
                color = theme.text3,
            )
        } else {
            Text(
                text = "Bring",
                style = typeStyle(TypeStep.LABEL),
                color = theme.accentText,
            )
        }
    }
}
