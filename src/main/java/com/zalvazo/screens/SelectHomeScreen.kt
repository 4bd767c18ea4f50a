/*
 * Shows a prompt to select a home, with a button that passes the choice to the caller through
 * onSelect.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.components.EmptyState
import com.zalvazo.components.PrimaryButton
import com.zalvazo.theme.localTheme

@Composable
fun SelectHomeScreen(onSelect: () -> Unit) {
    val colors = localTheme.current
    // Spacing between the message and the button comes from the current theme's s4 value, so it
    // follows whatever theme the composition provides.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(colors.space.s4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        EmptyState("Select a home", "Nothing loads until at least one home is in view.")
        // The button only forwards clicks to onSelect.
        PrimaryButton(
            label = "Choose homes",
            onClick = onSelect,
        )
    }
}
