package com.zalvazo.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.zalvazo.components.ScreenView
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

const val HOUSEHOLD_PLACEHOLDER = "{household}"

/**
 * The one place to handle a household: its name and role, the ongoing
 * settings rows, and the ways to leave or close it.
 */
@Composable
fun HouseholdScreen(
    household: Household,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    onSelect: (HouseholdRoute) -> Unit,
    onGone: () -> Unit,
) {
    // The heading, the settings rows and then the ways out follow in this order.
    ScreenView {
        val colors = LocalTheme.current
        // The name uses the display step. The role beneath it uses the caption step and the dimmer
        // text3 colour.
        Text(household.name, style = typeStyle(TypeStep.DISPLAY), color = colors.text)
        Text(household.role, style = typeStyle(TypeStep.CAPTION), color = colors.text3)

        // ── Ongoing settings ───────────────────────────────────────────────
        HouseholdSettingsRows(household, onSelect)

        // ── Leaving, and closing ───────────────────────────────────────────
        HouseholdEndings(household, api, store, onGone)
    }
}
