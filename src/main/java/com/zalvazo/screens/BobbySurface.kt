package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListsApi
import com.zalvazo.net.LocationSharingApi
import com.zalvazo.net.ReceiptsApi
import com.zalvazo.net.TripsApi

import kotlinx.coroutines.launch

/**
 * The assistant surface. Every screen reached from here lives on one [BobbyStack], so system Back
 * walks it through [bobbyBack].
 */
@Composable
fun BobbySurface(
    model: AggregateViewModel,
    photos: PhotosViewModel,
    lists: ListsApi,
    households: HouseholdsApi,
    active: ActiveHouseholdStore,
    calendars: CalendarWriteViewModel,
    /** The assistant's display name, used in labels and headers. */
    assistantName: String?,
) {
    // Held with remember, not rememberSaveable, so the stack starts again at Hub whenever this
    // composition is recreated.
    var stack by remember { mutableStateOf<BobbyStack>(BobbyStack.Hub) }
    // These clients share the households client and are rebuilt when it changes.
    val receiptsApi = remember(households) { ReceiptsApi(households.client) }
    val tripsApi = remember(households) { TripsApi(households.client) }
    val alertsApi = remember(households) { AlertsApi(households.client) }
    val scope = rememberCoroutineScope()

    // A pending request to choose a home opens the ask picker on top of the current entry.
    // Observed as state, so a request arriving while Bobby is already open is handled too.
    val pinned by model.ask.choosingHome.collectAsState()
    // Keyed on the flag, so the effect only runs when the flag changes.
    LaunchedEffect(pinned) {
        if (pinned) {
            // Clearing the flag first lets a later request flip it back to true and run this
            // effect again. Without this, a second request would never reopen the picker.
            model.ask.chooseHome(false)
            // Never stacks a picker on a picker, so backTo always points at a non-picker entry.
            if (stack !is BobbyStack.PickAskHome) stack = BobbyStack.PickAskHome(stack)
        }
    }

    // Makes the household active and opens the given tool for it.
    fun enter(household: AggregateHousehold, tool: HouseTool) {
        // The household is made active before its tool opens, unlike PickAskHome, which never
        // switches.
        model.switchInto(household.id)
        stack = when (tool) {
            HouseTool.RECEIPTS -> BobbyStack.Receipts(household)
            HouseTool.TRIPS -> BobbyStack.Trips(household)
            HouseTool.PHOTOS -> BobbyStack.Photos(household)
            HouseTool.TRACKER -> BobbyStack.Tracker(household)
        }
    }

    // Disabled on Hub, so Back there falls through to the next handler instead of being swallowed.
    BackHandler(enabled = stack != BobbyStack.Hub) { stack = bobbyBack(stack) }

    when (val s = stack) {
        BobbyStack.Hub -> BobbyHubScreen(
            model, photos, households.client, assistantName,
            onNavigate = { route ->
                val tool = HouseTool.of(route)
                if (tool != null) {
                    // With exactly one home the picker is skipped. Otherwise PickHome asks first
                    // and then calls enter with the same tool.
                    val sole = model.soleHome()
                    if (sole != null) enter(sole, tool) else stack = BobbyStack.PickHome(tool)
                } else {
                    // Any route that is neither a household tool nor one listed here lands back on
                    // Hub.
                    stack = when (route) {
                        BobbyRoute.CALENDAR -> BobbyStack.Calendar
                        BobbyRoute.LISTS -> BobbyStack.Lists
                        BobbyRoute.NOTIFICATIONS -> BobbyStack.NotificationsHub
                        else -> BobbyStack.Hub
                    }
                }
            },
        )
        // The assistant's calendar: a row opens its detail, and composing starts a new event in
        // the chosen home.
        BobbyStack.Calendar -> CalendarScreen(
            model, calendars, assistantName,
            onOpenEvent = { row -> stack = BobbyStack.Event(row) },
            onAdd = { home -> stack = BobbyStack.Compose(home.id, home.name, null, BobbyStack.Calendar) },
        )
        // Event detail. Back returns to the calendar and refreshes it; editing opens compose for
        // the event's household.
        is BobbyStack.Event -> {
            val row = s.row
            // Edit passes the current entry as backTo, so backing out of compose returns to this
            // event's detail, not to the calendar.
            EventDetailScreen(
                calendars, row, assistantName,
                onRemoved = { stack = bobbyBack(s); scope.launch { model.afterWrite() } },
                onEdit = { event -> stack = BobbyStack.Compose(event.householdId, s.row.household, event, stack) },
            )
        }

        // A new event, or an edit of `existing`. Saving returns to the calendar and refreshes it;
        // backing out returns to where compose was opened.
        is BobbyStack.Compose -> {
            // A save always lands on the calendar, whatever backTo is. Only onBack honours backTo.
            EventComposeScreen(
                calendars, s.householdId, s.householdName, s.existing, assistantName,
                onSaved = { stack = BobbyStack.Calendar; scope.launch { model.afterWrite() } },
                onCancel = { stack = s.backTo },
            )
        }
        BobbyStack.Lists -> ListsScreen(model, assistantName, lists) { stack = BobbyStack.ListDetail(it) }
        is BobbyStack.ListDetail -> ListDetailScreen(
            model, s.list, assistantName, api = lists,
            onClose = { stack = BobbyStack.Lists; scope.launch { model.load() } },
        )
        is BobbyStack.Photos -> HomeAlbum(households.client, photos, s.home.asHousehold(), assistantName)
        // The notifications hub; both its back and its families action return to the assistant hub.
        BobbyStack.NotificationsHub -> NotificationsHubScreen(
            model.scope, model.directory, households.client, assistantName,
            onBack = { stack = BobbyStack.Hub },
            onOpen = { stack = BobbyStack.InNotifications(it) },
            onSelectHome = { stack = BobbyStack.Hub },
        )

        is BobbyStack.InNotifications -> NotificationsHubDestination(s.route, households.client) { stack = BobbyStack.NotificationsHub }
        // A receipt carries its household, so back from it returns to that household's receipts.
        is BobbyStack.Receipts -> ReceiptsScreen(
            household = s.home.asHousehold(),
            api = receiptsApi,
            store = active,
            onOpen = { receipt -> stack = BobbyStack.Receipt(s.home, receipt.id) },
        )
        is BobbyStack.Receipt -> ReceiptDetailScreen(
            household = s.home.asHousehold(),
            receiptId = s.receiptId,
            api = receiptsApi,
            store = active,
        )
        is BobbyStack.Trips -> TripsScreen(
            household = s.home.asHousehold(),
            api = tripsApi,
            clock = alertsApi,
            assistantName = assistantName,
            onOpen = { trip -> stack = BobbyStack.Trip(s.home, trip.id) },
        )
        is BobbyStack.Trip -> TripDetailScreen(
            household = s.home.asHousehold(),
            tripId = s.tripId,
            api = tripsApi,
            households = households,
            clock = alertsApi,
            assistantName = assistantName,
            onRemoved = { stack = BobbyStack.Trips(s.home) },
        )
        is BobbyStack.Tracker -> {
            // Remembered inside this branch, so the client is dropped on leaving Tracker and built
            // again on return. ShareLocation builds its own.
            val locationApi = remember(households) { LocationSharingApi(households.client) }
            TrackerScreen(
                household = s.home.asHousehold(),
                api = locationApi,
                onShare = { stack = BobbyStack.ShareLocation(s.home) },
            )
        }
        is BobbyStack.ShareLocation -> {
            val locationApi = remember(households) { LocationSharingApi(households.client) }
            LocationSharingScreen(
                household = s.home.asHousehold(),
                api = locationApi,
                households = households,
                subject = null,
            )
        }
        is BobbyStack.PickHome -> PickHomeScreen(model, s.tool.title, assistantName) { enter(it, s.tool) }
        // Picking a home returns to where the question was asked and asks it in that home,
        // without switching the active household.
        is BobbyStack.PickAskHome -> PickHomeScreen(model, AssistantCopy.render("Ask {assistant}", assistantName), assistantName) { home ->
            stack = s.backTo
            // Runs in this composition's scope, so it is cancelled if the surface leaves
            // composition.
            scope.launch { model.askQuestion(home) }
        }
    }
}

/**
 * The single rule for both system Back and onBack handlers that call it. Every entry not matched
 * here, including Calendar, Lists, NotificationsHub, Photos, Receipts, Trips, Tracker and
 * PickHome, returns to Hub. Compose may return to Calendar or to an Event, depending on where it
 * was opened.
 */
internal fun bobbyBack(here: BobbyStack): BobbyStack = when (here) {
    is BobbyStack.InNotifications -> BobbyStack.NotificationsHub
    is BobbyStack.ListDetail -> BobbyStack.Lists
    // Compose returns to wherever it was opened from.
    is BobbyStack.Compose -> here.backTo
    // Event detail returns to the calendar.
    is BobbyStack.Event -> BobbyStack.Calendar
    is BobbyStack.Receipt -> BobbyStack.Receipts(here.home)
    is BobbyStack.Trip -> BobbyStack.Trips(here.home)
    // Back steps out of the share picker first, then out of Tracker.
    is BobbyStack.ShareLocation -> BobbyStack.Tracker(here.home)
    // Backing out of the ask picker returns to where the question was opened.
    is BobbyStack.PickAskHome -> here.backTo
    else -> BobbyStack.Hub
}

/** Bridges the list domain's [AggregateHousehold] to the shared [Household]; the role is kept. */
fun AggregateHousehold.asHousehold(): Household = Household(id = id, name = name, role = role)

/** The share-location step for a tracker entry, or null for any other entry. */
internal fun BobbyStack.shareLocation(): BobbyStack? =
    (this as? BobbyStack.Tracker)?.let { BobbyStack.ShareLocation(it.home) }
