/*
 * Renders a screen that lists households so the user can choose one, and forwards the chosen
 * AggregateHousehold to onPick. PickHomeScreen collects the model's selected scope and its
 * everything flow as Compose state, then asks the model for the option list. It draws a heading,
 * an explanation that names the assistant, the subject label and one HomeRow per option. Each
 * HomeRow shows the household's name and role, and it calls its own onClick when tapped.
 */
package com.zalvazo.screens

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

/**
 * The destination picker for a view that belongs to one household. Picking
 * one hands the chosen household to [onPick].
 */
@Composable
fun PickHomeScreen(
    model: AggregateViewModel,
    subject: String,
    assistantName: String?,
    onPick: (AggregateHousehold) -> Unit,
) {
    val theme = localTheme.current
    val scope by model.scope.selected.collectAsState()
    val everything by model.everything.collectAsState()
    // homesInScope takes no arguments, so these remember keys are what make it run again when the
    // collected scope or everything value changes; without them the list would keep its first
    // result.
    val options = remember(everything, scope) { model.homesInScope() }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp)) {
            Text(
                text = "Which home?",
                style = typeStyle(TypeStep.DISPLAY),
                color = theme.text,
            )
            // The {assistant} placeholder in this sentence is filled in by AssistantCopy.render
            // from assistantName.
            Text(
                text = AssistantCopy.render(
                    "This belongs to one home. Choosing one opens it there and " +
                        "narrows {assistant}'s tab to that home.",
                    assistantName,
                ),
                style = typeStyle(TypeStep.BODY_SM),
                color = theme.text3,
            )
            SectionLabel(subject)
            // Each row's lambda captures its own household, so a tap reports exactly that row's
            // entry.
            options.forEach { household ->
                HomeRow(household = household, onClick = { onPick(household) })
            }
        }
    }
}

@Composable
private fun HomeRow(household: AggregateHousehold, onClick: () -> Unit) {
    val theme = localTheme.current
    // Padding comes after clickable in the chain, so the padded area inside the painted and
    // bordered box also responds to taps. The sizeIn call keeps each row at least the theme's
    // hitMin tall.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = theme.hitMin.dp)
            .background(theme.raised, RoundedCornerShape(theme.radius.inner.dp))
            .border(1.dp, theme.line, RoundedCornerShape(theme.radius.inner.dp))
            .clickable { onClick() }
            .padding(theme.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(theme.space.s1.dp),
    ) {
        Text(
            text = household.name,
            style = typeStyle(TypeStep.TITLE),
            color = theme.text,
        )
        // The {role} placeholder is swapped for the display label that HouseholdsApi.roleLabel
        // gives for the household's role.
        Text(
            text = "You are {role}".replace("{role}", HouseholdsApi.roleLabel(household.role)),
            style = typeStyle(TypeStep.CAPTION),
            color = theme.text3,
        )
    }
}
