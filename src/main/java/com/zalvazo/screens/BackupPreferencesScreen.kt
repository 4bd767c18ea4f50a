/*
 * Renders the backup settings screen, where the three device switches read their state from
 * view-model flows and write back through its setters. The household switches are fixed off and
 * only post a reason to a shared under-construction state. The toast drawn over the screen in the
 * outer Box shows that reason.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.SwitchRow
import com.zalvazo.components.UnderConstructionToast
import com.zalvazo.components.UnderConstructionState
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Backup preferences.
 *
 * Three of the device switches are real: Wi-Fi only, charging only, and
 * whether videos are included. The household's box switches render only
 * because the design shows them, and tapping one names the part that is not
 * built yet instead of pretending to be a setting that does something.
 */
@Composable
fun BackupPreferencesScreen(model: PhotosViewModel, onOpenDetail: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember keeps one UnderConstructionState across recompositions, so the switch handlers and
    // the toast below share the same instance.
    val underConstruction = remember { UnderConstructionState() }

    // collectAsState recomposes the screen whenever a flow emits, and each toggle writes the
    // negation of the value read at the latest composition.
    val wifiOnly by model.wifiOnly.collectAsState()
    val chargingOnly by model.chargingOnly.collectAsState()
    val includeVideo by model.includeVideo.collectAsState()

    Box(Modifier.fillMaxSize()) {
        ScreenView {
            val colors = LocalTheme.current
            Text("Backup settings", color = colors.text, style = typeStyle(TypeStep.DISPLAY))
            Text(
                "When this phone is allowed to send, and what it sends.",
                color = colors.text2,
                style = typeStyle(TypeStep.BODY_SM),
            )

            SectionLabel("This device")
            SwitchRow(
                title = "Wi-Fi only",
                help = "Nothing leaves on cellular data.",
                checked = wifiOnly,
                onToggle = { model.setWifiOnly(!wifiOnly) },
            )
            SwitchRow(
                title = "Only while charging",
                help = "Kinder to the battery, slower to catch up.",
                checked = chargingOnly,
                onToggle = { model.setChargingOnly(!chargingOnly) },
            )
            // The other two setters are called directly, but setIncludeVideo is called from a
            // coroutine launched in the composition's scope. That scope is cancelled when the
            // screen leaves composition.
            SwitchRow(
                title = "Videos",
                help = "A tenth of the items and most of the weight.",
                checked = includeVideo,
                onToggle = { scope.launch { model.setIncludeVideo(!includeVideo) } },
            )
            Text(
                "These apply to this phone only.",
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
            )

            SectionLabel("The household's box")
            // Each Triple destructures into the title, the help text and the reason handed to the
            // toast. Because checked is fixed at false, tapping never flips the switch.
            UNBUILT_SWITCHES.forEach { (title, description, reason) ->
                SwitchRow(
                    title = title,
                    help = description,
                    checked = false,
                    onToggle = { underConstruction.say(reason) },
                )
            }
            Text(
                "Under construction. Drawn from the design, with nothing behind it yet.",
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
            )

            BackupLink("See backup detail", onOpenDetail)
        }
        // The toast is placed after ScreenView inside the same Box, so it draws on top of the
        // screen content.
        UnderConstructionToast(underConstruction)
    }
}

/**
 * The list order is the order the rows appear on screen.
 */
private val UNBUILT_SWITCHES = listOf(
    Triple(
        "Offsite copy nightly",
        "A second copy leaves the house encrypted.",
        "Set as a rule on the bucket at the provider. Nothing here reports when a copy ran.",
    ),
    Triple(
        "Include receipts and documents",
        "Nothing tells receipts and photographs apart on the way to the box.",
        "Nothing tells receipts and photographs apart on the way to the box.",
    ),
    Triple(
        "Understand new photos automatically",
        "The local model reads them as they land.",
        "Reading photographs for search is not built yet.",
    ),
)
