package com.zalvazo.screens

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.ApiClient
import com.zalvazo.net.Household
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import java.util.concurrent.CancellationException

/**
 * Household-scoped notifications: the delivery-preferences drill-in plus the
 * household's reminders, for the given household.
 *
 * Each reminder row opens that reminder. A household with none says so
 * plainly: the empty state never reads as a load failure, and a failure never
 * reads as an empty list.
 */
@Composable
fun HouseholdNotificationSettingsScreen(
    household: Household,
    client: ApiClient,
    openDelivery: () -> Unit,
    openReminder: (id: String) -> Unit,
) {
    val colors = LocalTheme.current
    val api = remember(client) { AlertsApi(client) }
    // Keyed on the household, so switching households starts again from Loading instead of showing
    // the previous home's reminders.
    val phase = remember(household.id) {
        mutableStateOf<HouseholdRemindersPhase>(HouseholdRemindersPhase.Loading)
    }
    // Bumped only by Refresh; as an effect key, each bump reruns the fetch.
    val reminderCount = remember { mutableStateOf(0) }

    // A key change cancels the running fetch and starts a new one.
    LaunchedEffect(household.id, reminderCount.value) {
        // A list already shown stays on screen during a reload; only other states fall back to the
        // spinner.
        if (phase.value !is HouseholdRemindersPhase.Populated) {
            phase.value = HouseholdRemindersPhase.Loading
        }
        val loaded = try {
            api.reminders(household.id)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            null
        }
        phase.value = HouseholdRemindersPhase.of(loaded)
    }

    ScreenView {
        SectionLabel("Notifications")
        DisclosureRow(
            label = "Alert delivery",
            subtitle = "Pushes on or off, which kinds, and quiet hours, for {household}."
                .replace("{household}", household.name),
            onClick = openDelivery,
        )

        // The household's reminders, listed below the delivery drill-in.
        SectionLabel("Reminders")
        Text(
            "Every reminder still ahead in this home. Open one to change it.",
            style = typeStyle(TypeStep.BODY_SM),
            color = colors.text3,
        )

        when (val current = phase.value) {
            HouseholdRemindersPhase.Loading -> CircularProgressIndicator(color = colors.accent)
            is HouseholdRemindersPhase.Error -> {
                // A failed load says so, and offers a retry.
                ErrorSummary(listOf(current.message))
                // Restarts the effect above through its key.
                QuietButton(title = "Refresh") { reminderCount.value += 1 }
            }
            HouseholdRemindersPhase.Empty ->
                // Zero reminders is its own state, distinct from loading or failure.
                EmptyState(title = "Reminders", body = "No reminders scheduled in this home.")
            is HouseholdRemindersPhase.Populated ->
                current.reminders.forEach { reminder ->
                    DisclosureRow(
                        label = reminder.body,
                        subtitle = reminderRowSummary(reminder),
                        onClick = { openReminder(reminder.id) },
                    )
                }
        }
    }
}
