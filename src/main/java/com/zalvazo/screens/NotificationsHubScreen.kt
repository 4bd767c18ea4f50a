/*
 * Builds the notifications hub: a screen that reloads per-household notification data whenever the
 * selected household changes, renders it as one section per home, and turns taps into
 * NotificationsHubRoute values. NotificationsHubScreen watches the scope's selection, asks
 * NotificationsHub.load for a phase and draws whichever phase is current. HomeSection lays out the
 * alerts, reminders and delivery rows for one home and reports taps through onOpen.
 * NotificationsHubDestination takes the same route type and shows the matching screen, with one
 * AlertsApi shared by every destination.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.ApiClient
import com.zalvazo.net.ListDetail
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

// Notifications hub: groups alerts, reminders and delivery per household.
// Transport lives in [NotificationsHub]; this composable only loads and routes.

/** A list supports reminders when alerts are enabled on a `due_at` date field. */
val ListDetail.supportsReminders: Boolean
    get() = fields.any { it.alerts == true && it.kind == "date" && it.columnName == "due_at" }

/** The notifications hub. Renders load states in-place inside [ScreenView];
 *  [onSelectHome] is offered when no home is in scope, and each group pushes
 *  one hub route through [onOpen]. */
@Composable
fun NotificationsHubScreen(
    scope: HouseholdScope,
    directory: HouseholdDirectory,
    client: ApiClient,
    label: String?,
    onSelectHome: () -> Unit,
    onOpen: (NotificationsHubRoute) -> Unit,
    onBack: () -> Unit,
) {
    val t = localTheme.current
    val selection by scope.selected.collectAsState()
    // Starting in Loading means the spinner shows on the first frame, before the effect has run.
    // The state is held by remember, so it lasts across recompositions but starts over if the
    // screen leaves composition.
    var phase by remember { mutableStateOf<NotificationsHubPhase>(NotificationsHubPhase.Loading) }

    // Keying on selection cancels any load still running and starts a new one on each change, so a
    // result for a previous household is never assigned.
    LaunchedEffect(selection) {
        // Resetting to Loading first keeps the previous household's sections from staying on
        // screen while the new load runs.
        phase = NotificationsHubPhase.Loading
        phase = NotificationsHub.load(scope, directory, client)
    }

    ScreenView {
        TextButton(onClick = onBack) {
            Text("Back")
        }
        SectionLabel("Notifications")
        Text(
            "What is waiting for you, home by home.",
            color = t.text3,
            style = typeStyle(TypeStep.BODY_SM),
        )

        // Binding phase to p gives a stable value that can be smart-cast in each branch, which the
        // delegated var itself does not allow.
        when (val p = phase) {
            NotificationsHubPhase.Loading -> {
                CircularProgressIndicator()
            }

            // The home picker renders inside ScreenView, below the back button and header.
            NotificationsHubPhase.NoScope ->
                SelectHomeScreen(onSelectHome)

            is NotificationsHubPhase.Error -> {
                ErrorSummary(listOf(p.message))
            }

            is NotificationsHubPhase.Populated -> {
                // Sections appear in the order the Populated phase lists its homes. An empty list
                // leaves only the header.
                p.homes.forEach { HomeSection(it, onOpen) }
            }
        }
    }
}

/** One household's alerts, reminders and delivery rows. */
@Composable
private fun HomeSection(home: HomeNotifications, onOpen: (NotificationsHubRoute) -> Unit) {
    val t = localTheme.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(t.space.s2.dp),
    ) {
        SectionLabel(home.home.name)

        // A null unread count becomes an empty subtitle. For example, 3 becomes "3 unread" and 0
        // becomes "0 unread".
        DisclosureRow(
            label = "Alerts",
            subtitle = home.unread?.let { "{count} unread".replace("{count}", it.toString()) }.orEmpty(),
            onClick = { onOpen(NotificationsHubRoute.Alerts(home.home)) },
        )

        // A null reminder list omits the group entirely.
        home.reminders?.let { reminders ->
            Text(
                "Reminders",
                modifier = Modifier.semantics { heading() },
                color = t.text2,
                style = typeStyle(TypeStep.LABEL),
            )
            // A non-null empty list still shows the Reminders heading with a placeholder, unlike
            // null, which hides the whole group.
            if (reminders.isEmpty()) {
                Text(
                    "Nothing scheduled.",
                    color = t.text3,
                    style = typeStyle(TypeStep.BODY_SM),
                )
            } else {
                // Each row's route carries the home, the reminder itself and the home's mayWrite
                // flag.
                reminders.forEach { reminder ->
                    DisclosureRow(
                        label = reminder.body,
                        subtitle = NotificationsHub.nextOccurrence(reminder),
                        onClick = {
                            onOpen(
                                NotificationsHubRoute.Reminder(home.home, reminder, home.mayWrite),
                            )
                        },
                    )
                }
            }
        }

        // The Delivery row is drawn for every home, whether or not it has reminders.
        DisclosureRow(
            label = "Delivery",
            subtitle = "Pushes, quiet hours and this device.",
            onClick = { onOpen(NotificationsHubRoute.Delivery(home.home)) },
        )
    }
}

/** Dispatches an opened hub group to its destination, with an [AlertsApi]
 *  built against [client]. */
@Composable
fun NotificationsHubDestination(
    route: NotificationsHubRoute,
    client: ApiClient,
    onBack: () -> Unit,
) {
    // Keying remember on client rebuilds the AlertsApi only when a different client arrives. All
    // three destinations receive this instance.
    val api = remember(client) { AlertsApi(client) }
    // Each destination gets only the home's id, and the reminder editor also gets the item's id
    // rather than the whole reminder.
    when (route) {
        is NotificationsHubRoute.Alerts ->
            AlertsScreen(api = api, householdId = route.home.id, onBack = onBack)
        is NotificationsHubRoute.Reminder ->
            ReminderEditorScreen(
                api = api,
                householdId = route.home.id,
                itemId = route.item.id,
                onBack = onBack,
            )
        is NotificationsHubRoute.Delivery ->
            NotificationPreferencesScreen(api = api, householdId = route.home.id, onBack = onBack)
    }
}
