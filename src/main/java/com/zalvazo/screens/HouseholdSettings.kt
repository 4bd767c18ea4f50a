/*
 * Builds a household's settings menu and its leave and close controls, draws the screen for each
 * settings route, and gives every route its back target plus a string form for saving and
 * restoring. The rows hand a route to the caller, which passes it to HouseholdSettingsDestination
 * to draw; householdRouteBack names the route to return to. saveHouseholdRoute writes a tag and
 * then the household's id, name and role; restoreHouseholdRoute reads those same slots back, so
 * both must change together. HouseholdEndings keeps a HouseholdViewModel, loads it, and drives
 * both sections from its flows.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvazo.components.NotePanel
import com.zalvazo.components.SectionLabel
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.location.LocationReporter
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListType
import com.zalvazo.net.ListsApi
import com.zalvazo.net.LocationSharingApi
import com.zalvazo.net.ReceiptsApi
import com.zalvazo.net.ThreadCategoriesApi
import com.zalvazo.net.ToolsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Each row passes onSelect a route carrying this same household and draws nothing else. The Model
 * row sets fromRows = true, so householdRouteBack returns to the root route. When Destinations
 * opens Model, the flag is false and back returns to Destinations.
 */
@Composable
internal fun HouseholdSettingsRows(
    household: Household,
    onSelect: (HouseholdRoute) -> Unit,
) {
    val space = LocalTheme.current.space
    // The rows are spaced by the theme's s2 step, one step tighter than the s3 used inside the
    // leaving and closing sections.
    Column(verticalArrangement = Arrangement.spacedBy(space.s2.dp)) {
        DisclosureRow(
            label = "Your details",
            subtitle = AssistantCopy.render("Your name, and anything else you want {assistant} to know.", null),
            onClick = { onSelect(HouseholdRoute.PersonDetails(household)) },
        )
        DisclosureRow(
            label = "The assistant's name",
            subtitle = AssistantCopy.render("What this household calls {assistant}", null),
            onClick = { onSelect(HouseholdRoute.AssistantName(household)) },
        )
        DisclosureRow(
            label = "Safe mode",
            subtitle = "Protection set per person",
            onClick = { onSelect(HouseholdRoute.SafeMode(household)) },
        )
        DisclosureRow(
            label = "Members",
            subtitle = "Who is in this house, and the invitations that brought them.",
            onClick = { onSelect(HouseholdRoute.Members(household)) },
        )
        DisclosureRow(
            label = "Groups",
            subtitle = "Which groups exist, who is in them, and what that lets those people ask for.",
            onClick = { onSelect(HouseholdRoute.Groups(household)) },
        )
        DisclosureRow(
            label = "Tools",
            subtitle = AssistantCopy.render("What {assistant} can do here, and who may ask for it.", null),
            onClick = { onSelect(HouseholdRoute.Tools(household)) },
        )
        DisclosureRow(
            label = "Location",
            subtitle = "Share where you are with this home.",
            onClick = { onSelect(HouseholdRoute.Location(household)) },
        )
        DisclosureRow(
            label = "Threads",
            subtitle = "The categories this home files its threads under, and their order.",
            onClick = { onSelect(HouseholdRoute.HomeThreadSettings(household)) },
        )
        DisclosureRow(
            label = "Lists",
            subtitle = "What kinds of list this house keeps, and the fields each one carries.",
            onClick = { onSelect(HouseholdRoute.ListTypes(household)) },
        )
        DisclosureRow(
            label = "Notifications",
            subtitle = "How alerts reach you here, and this home's reminders.",
            onClick = { onSelect(HouseholdRoute.Notifications(household)) },
        )
        DisclosureRow(
            label = "Photos",
            subtitle = "This home's album, with what this phone has backed up at the top.",
            onClick = { onSelect(HouseholdRoute.Backup(household)) },
        )
        DisclosureRow(
            label = "Where your data goes",
            subtitle = "A bucket you own, and a model you run",
            onClick = { onSelect(HouseholdRoute.Destinations(household)) },
        )
        // fromRows is also written out by saveHouseholdRoute, so the back target of a restored
        // Model screen still depends on where it was opened from.
        DisclosureRow(
            label = "Model",
            subtitle = "Who answers this household's questions, and whether it is a model you run.",
            onClick = { onSelect(HouseholdRoute.Model(household, fromRows = true)) },
        )
    }
}

/**
 * Leaving and closing controls for a shared household. Personal Space only
 * gets a note, since it cannot be left or closed.
 */
@Composable
internal fun HouseholdEndings(
    household: Household,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    onGone: () -> Unit,
) {
    // Returns before any remember, flow or effect, so a personal household never builds a view
    // model, loads, or shows leave or close controls.
    if (household.isPersonal) {
        NotePanel(household.name, "My Personal Space is private to your account.")
        return
    }
    // Coroutines launched from the confirm buttons can finish after the caller has recomposed with
    // a new lambda. Reading through this state makes them call the latest onGone, not the one
    // captured at launch.
    val currentOnGone by rememberUpdatedState(onGone)
    // The view model is rebuilt whenever the household, api or store changes.
    val applicationContext = LocalContext.current.applicationContext
    // A new household, api or store builds a new model, and the old one's flows are dropped. The
    // LaunchedEffect below is keyed on this instance, so the new model is loaded again.
    val model = remember(household, api, store) {
        HouseholdViewModel(household, api, store) { households ->
            LocationReporter.refresh(applicationContext, households)
        }
    }
    // Each of these four flows is collected as Compose state, so any emission recomposes this
    // function and updates both sections.
    val state by model.state.collectAsState()
    val roster by model.roster.collectAsState()
    val me by model.mePersonId.collectAsState()
    val asking by model.asking.collectAsState()
    val scope = rememberCoroutineScope()

    // Keyed on the model, so loading runs again whenever the model is rebuilt.
    LaunchedEffect(model) { model.load() }

    // Busy covers both Leaving and Closing, and is passed to every button in both sections. While
    // either action runs, neither can be started or cancelled.
    val busy = state == HouseholdStep.Leaving || state == HouseholdStep.Closing

    (state as? HouseholdStep.Error)?.let { error -> NotePanel("That did not load.", error.message) }

    // Whether leaving would strand the household is worked out from the roster and this person's
    // id, both read from the model's flows.
    LeavingSection(
        name = household.name,
        stranded = HouseholdViewModel.wouldStrand(roster, me),
        asking = asking == HouseholdAsking.LEAVE,
        busy = busy,
        onLeave = { model.ask(HouseholdAsking.LEAVE) },
        onStopAsking = model::stopAsking,
        onConfirm = { scope.launch { if (model.leave()) currentOnGone() } },
    )

    // mayClose is read as a plain property and not a collected flow, so a change to it shows only
    // when something else causes a recomposition.
    if (model.mayClose) {
        ClosingSection(
            name = household.name,
            asking = asking == HouseholdAsking.CLOSE,
            busy = busy,
            onClose = { model.ask(HouseholdAsking.CLOSE) },
            onStopAsking = model::stopAsking,
            onConfirm = { scope.launch { if (model.close()) currentOnGone() } },
        )
    }
}

/**
 * Leaving asks once before it happens. While this person is the only one in
 * the Creator group, a note replaces the button.
 */
@Composable
private fun LeavingSection(
    name: String,
    stranded: Boolean,
    asking: Boolean,
    busy: Boolean,
    onLeave: () -> Unit,
    onStopAsking: () -> Unit,
    onConfirm: () -> Unit,
) {
    val space = LocalTheme.current.space
    // The branches are tried in order, so an open confirmation is kept even if stranded turns true
    // while it is showing. The note replaces the leave button only when no confirmation is open.
    Column(verticalArrangement = Arrangement.spacedBy(space.s3.dp)) {
        SectionLabel("Leaving")

        if (asking) {
            // The household name goes into the title by literal text replacement of the
            // placeholder, not through AssistantCopy.
            WarningPanel(
                title = "Leave {household}?".replace("{household}", name),
                message = "You stop being part of this house. What you have said here stays, and so does what the household knows. This does not erase anything about you.",
            )
            DangerButton("Leave", enabled = !busy, true, onClick = onConfirm)
            QuietButton("Stay", enabled = !busy, onClick = onStopAsking)
        } else if (stranded) {
            NotePanel(
                title = "Leave this household",
                body = "You are the only person in the Creator group. Add somebody else to it before you leave.",
            )
        } else {
            // This button only opens the confirmation. Leaving happens through onConfirm, so every
            // leave asks once first.
            DangerButton("Leave this household", enabled = !busy, false, onClick = onLeave)
        }
    }
}

/**
 * Closing stops the household for every member and asks once before it happens.
 */
@Composable
private fun ClosingSection(
    name: String,
    asking: Boolean,
    busy: Boolean,
    onClose: () -> Unit,
    onStopAsking: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The theme object gives both the spacing used here and the muted text3 colour for the
    // explanation line.
    val colors = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp)) {
        SectionLabel("Stopping this household")
        Text(
            text = "For every member. It stops being reachable and nobody can rejoin it.",
            color = colors.text3,
            style = typeStyle(TypeStep.BODY_SM),
        )

        // Like leaving, the first button only asks, and Stay calls onStopAsking to close the
        // confirmation without acting.
        if (asking) {
            WarningPanel(
                title = "Close {household}?".replace("{household}", name),
                message = "It stops for every member. Nobody can open it or rejoin it afterwards, and it cannot be undone.",
            )
            DangerButton("Close it", enabled = !busy, true, onClick = onConfirm)
            QuietButton("Stay", enabled = !busy, onClick = onStopAsking)
        } else {
            DangerButton("Close this household", enabled = !busy, false, onClick = onClose)
        }
    }
}

/**
 * One household's settings screen, chosen by [route].
 *
 * When [model] is present the backup route shows the album driven by it;
 * otherwise the backup screen is shown.
 */
@Composable
internal fun HouseholdSettingsDestination(
    route: HouseholdRoute,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    name: String?,
    model: PhotosViewModel?,
    onRenamed: (String) -> Unit,
    onNavigate: (HouseholdRoute) -> Unit,
) {
    // Built above the when, so the Receipts list and a single Receipt share one instance for as
    // long as api stays the same. It is built even when the route is neither.
    val receipts = remember(api) { ReceiptsApi(api.client) }
    when (route) {
        is HouseholdRoute.PersonDetails -> PersonDetailsScreen(route.household, api, store)
        is HouseholdRoute.AssistantName -> AssistantNameScreen(route.household, api, store, onRenamed)
        is HouseholdRoute.SafeMode -> SafeModeScreen(route.household, api, store, name)
        is HouseholdRoute.Members -> MembersScreen(route.household, api, store)
        is HouseholdRoute.Groups -> GroupsScreen(route.household, api, store)
        is HouseholdRoute.Tools -> {
            // This remember sits inside a when branch, so the ToolsApi lasts only while this route
            // is shown. Coming back to Tools builds a new one, and the same holds for the other
            // per-branch APIs below.
            val tools = remember(api) { ToolsApi(api.client) }
            ToolsScreen(route.household, tools, name)
        }
        is HouseholdRoute.Location -> {
            val location = remember(api) { LocationSharingApi(api.client) }
            LocationSharingScreen(route.household, location, api, name)
        }
        is HouseholdRoute.HomeThreadSettings -> {
            val threads = remember(api) { ThreadCategoriesApi(api.client) }
            HomeThreadSettingsScreen(route.household, threads)
        }
        is HouseholdRoute.Receipts -> ReceiptsScreen(
            household = route.household,
            api = receipts,
            store = store,
            onOpen = { onNavigate(HouseholdRoute.Receipt(route.household, it.id)) },
        )
        is HouseholdRoute.Receipt -> ReceiptDetailScreen(route.household, route.receiptId, receipts, store)
        is HouseholdRoute.Backup -> if (model != null) {
            // With a PhotosViewModel, the backup route shows the album from that model. The
            // BackupPreferences route below draws nothing unless a model is present.
            HomeAlbum(api.client, model, route.household, name)
        } else {
            // Storage and preferences are reached by navigating to their own routes, each built
            // from the same household.
            BackupScreen(
                household = route.household,
                api = api,
                store = store,
                onOpenStorage = { onNavigate(HouseholdRoute.Storage(route.household)) },
                onOpenTransfer = { model?.start() },
                onOpenPreferences = {
                    onNavigate(HouseholdRoute.BackupPreferences(route.household))
                },
            )
        }
        is HouseholdRoute.BackupPreferences -> model?.let { owned ->
            BackupPreferencesScreen(model = owned, onOpenDetail = {
                onNavigate(HouseholdRoute.Backup(route.household))
            })
        }
        is HouseholdRoute.Destinations -> DestinationsScreen(
            household = route.household,
            api = api,
            store = store,
            assistantName = name,
            onOpenStorage = { onNavigate(HouseholdRoute.Storage(route.household)) },
            onOpenModel = { onNavigate(HouseholdRoute.Model(route.household)) },
        )
        is HouseholdRoute.Storage -> StorageScreen(route.household, api, store, name)
        is HouseholdRoute.Model -> ModelScreen(route.household, api, store, name)
        is HouseholdRoute.ListTypes -> {
            val lists = remember(api) { ListsApi(api.client) }
            // The trailing lambda gets the chosen list type and whether it may be managed. Both go
            // into the ListFields route, which is how that screen learns them.
            ListTypesScreen(route.household, lists, api) { type, canManage ->
                onNavigate(HouseholdRoute.ListFields(route.household, type, canManage))
            }
        }
        is HouseholdRoute.ListFields -> {
            val lists = remember(api) { ListsApi(api.client) }
            ListFieldsScreen(route.household, route.type, route.canManage, lists)
        }
        is HouseholdRoute.Notifications -> HouseholdNotificationSettingsScreen(
            household = route.household,
            client = api.client,
            openDelivery = {
                onNavigate(HouseholdRoute.Delivery(route.household))
            },
            openReminder = { itemId ->
                onNavigate(HouseholdRoute.Reminder(route.household, itemId))
            },
        )
        is HouseholdRoute.Delivery -> {
            val alerts = remember(api) { AlertsApi(api.client) }
            // Only the household id is passed, not the Household; the trailing lambda navigates
            // back to Notifications. The same applies to the reminder editor below.
            NotificationPreferencesScreen(alerts, route.household.id) {
                onNavigate(HouseholdRoute.Notifications(route.household))
            }
        }
        is HouseholdRoute.Reminder -> {
            val alerts = remember(api) { AlertsApi(api.client) }
            ReminderEditorScreen(alerts, route.household.id, route.itemId) {
                onNavigate(HouseholdRoute.Notifications(route.household))
            }
        }
        else -> Unit
    }
}

/**
 * A household flattened into positional slots for a saved route: id, name, role.
 */
private fun flattenForRoute(household: Household): List<String> =
    listOf(household.id, household.name, household.role)

/**
 * Returns the route one level up, or null for routes not listed here; HouseholdSettings itself
 * falls to that null branch. root supplies each household's top-level route. For example, Receipt
 * goes to Receipts, Receipts goes to root, and ListFields goes to ListTypes. Delivery and Reminder
 * both go to Notifications.
 */
internal fun householdRouteBack(
    route: HouseholdRoute,
    root: (Household) -> HouseholdRoute,
): HouseholdRoute? = when (route) {
    is HouseholdRoute.Receipt -> HouseholdRoute.Receipts(route.household)
    is HouseholdRoute.PersonDetails -> root(route.household)
    is HouseholdRoute.AssistantName -> root(route.household)
    is HouseholdRoute.SafeMode -> root(route.household)
    is HouseholdRoute.Members -> root(route.household)
    is HouseholdRoute.Groups -> root(route.household)
    is HouseholdRoute.Tools -> root(route.household)
    is HouseholdRoute.HomeThreadSettings -> root(route.household)
    is HouseholdRoute.Receipts -> root(route.household)
    is HouseholdRoute.Notifications -> root(route.household)
    is HouseholdRoute.Location -> root(route.household)
    is HouseholdRoute.ListTypes -> root(route.household)
    is HouseholdRoute.Backup -> root(route.household)
    is HouseholdRoute.BackupPreferences -> HouseholdRoute.Backup(route.household)
    is HouseholdRoute.Destinations -> root(route.household)
    is HouseholdRoute.Storage -> HouseholdRoute.Destinations(route.household)
    is HouseholdRoute.Model -> {
        // fromRows reflects who opened Model, so the same screen can have two different parents.
        if (route.fromRows) {
            root(route.household)
        } else {
            HouseholdRoute.Destinations(route.household)
        }
    }
    is HouseholdRoute.ListFields -> HouseholdRoute.ListTypes(route.household)
    is HouseholdRoute.Delivery -> HouseholdRoute.Notifications(route.household)
    is HouseholdRoute.Reminder -> HouseholdRoute.Notifications(route.household)
    else -> null
}

/**
 * Each list starts with a tag, then id, name and role at slots 1 to 3, and then any extras at slot
 * 4 onward. For example, Receipt(h, "r1") becomes ["receipt", h.id, h.name, h.role, "r1"]. Routes
 * not listed return null. Only these three household fields are saved.
 */
internal fun saveHouseholdRoute(route: HouseholdRoute): List<String>? = when (route) {
    is HouseholdRoute.HouseholdSettings -> listOf("householdSettings") + flattenForRoute(route.household)
    is HouseholdRoute.PersonDetails -> listOf("personDetails") + flattenForRoute(route.household)
    is HouseholdRoute.AssistantName -> listOf("assistantName") + flattenForRoute(route.household)
    is HouseholdRoute.SafeMode -> listOf("safeMode") + flattenForRoute(route.household)
    is HouseholdRoute.Members -> listOf("members") + flattenForRoute(route.household)
    is HouseholdRoute.Groups -> listOf("groups") + flattenForRoute(route.household)
    is HouseholdRoute.Tools -> listOf("tools") + flattenForRoute(route.household)
    is HouseholdRoute.Location -> listOf("location") + flattenForRoute(route.household)
    is HouseholdRoute.HomeThreadSettings -> {
        listOf("homeThreadSettings") + flattenForRoute(route.household)
    }
    is HouseholdRoute.Receipts -> listOf("receipts") + flattenForRoute(route.household)
    is HouseholdRoute.Receipt -> {
        // The receipt id becomes the fifth element, which restore checks for with size >= 5.
        listOf("receipt") + flattenForRoute(route.household) + route.receiptId
    }
    is HouseholdRoute.Backup -> listOf("backup") + flattenForRoute(route.household)
    is HouseholdRoute.BackupPreferences -> {
        listOf("backupPrefs") + flattenForRoute(route.household)
    }
    is HouseholdRoute.Destinations -> listOf("destinations") + flattenForRoute(route.household)
    is HouseholdRoute.Storage -> listOf("storage") + flattenForRoute(route.household)
    is HouseholdRoute.Model -> {
        // The flag is saved as "true" or "false" and read back with toBoolean.
        listOf("model") + flattenForRoute(route.household) + route.fromRows.toString()
    }
    is HouseholdRoute.ListTypes -> listOf("listTypes") + flattenForRoute(route.household)
    is HouseholdRoute.ListFields -> {
        // Adds four slots, making eight in all: the type's id, slug and label, then canManage. No
        // other ListType field survives a save and restore.
        listOf("listFields") + flattenForRoute(route.household) +
            listOf(route.type.id, route.type.slug, route.type.label, route.canManage.toString())
    }
    is HouseholdRoute.Notifications -> listOf("notifications") + flattenForRoute(route.household)
    is HouseholdRoute.Delivery -> listOf("delivery") + flattenForRoute(route.household)
    is HouseholdRoute.Reminder -> {
        listOf("reminder") + flattenForRoute(route.household) + route.itemId
    }
    else -> null
}

/**
 * A list shorter than four cannot hold a tag and the three household fields, so it gives null.
 * Otherwise the household is rebuilt from id, name and role only; any other Household property
 * gets whatever the constructor gives with those three alone.
 */
internal fun restoreHouseholdRoute(saved: List<String>): HouseholdRoute? {
    if (saved.size < 4) return null
    val household = Household(
        id = saved[1],
        name = saved[2],
        role = saved[3],
    )
    // An unknown tag gives null, and a receipt with no id slot gives null too. For Model, a
    // missing fifth slot means false, as does any text other than "true" in any case.
    return when (saved[0]) {
        "householdSettings" -> HouseholdRoute.HouseholdSettings(household)
        "personDetails" -> HouseholdRoute.PersonDetails(household)
        "assistantName" -> HouseholdRoute.AssistantName(household)
        "safeMode" -> HouseholdRoute.SafeMode(household)
        "members" -> HouseholdRoute.Members(household)
        "groups" -> HouseholdRoute.Groups(household)
        "tools" -> HouseholdRoute.Tools(household)
        "location" -> HouseholdRoute.Location(household)
        "homeThreadSettings" -> HouseholdRoute.HomeThreadSettings(household)
        "receipts" -> HouseholdRoute.Receipts(household)
        "receipt" -> if (saved.size >= 5) HouseholdRoute.Receipt(household, saved[4]) else null
        "backup" -> HouseholdRoute.Backup(household)
        "backupPrefs" -> HouseholdRoute.BackupPreferences(household)
        "destinations" -> HouseholdRoute.Destinations(household)
        "storage" -> HouseholdRoute.Storage(household)
        "model" -> HouseholdRoute.Model(
            household,
            fromRows = saved.getOrNull(4)?.toBoolean() ?: false,
        )
        "listTypes" -> HouseholdRoute.ListTypes(household)
        "listFields" -> if (saved.size >= 8) {
            // This needs all eight slots; a shorter list gives null. canManage comes from slot 7,
            // so "TRUE" restores as true and anything but "true" in any case as false.
            HouseholdRoute.ListFields(
                household = household,
                type = ListType(
                    id = saved[4],
                    slug = saved[5],
                    label = saved[6],
                ),
                canManage = saved[7].toBoolean(),
            )
        } else null
        "notifications" -> HouseholdRoute.Notifications(household)
        "delivery" -> HouseholdRoute.Delivery(household)
        "reminder" -> if (saved.size >= 5) HouseholdRoute.Reminder(household, saved[4]) else {
            // A reminder saved without an item id falls back to the Notifications screen rather
            // than null, unlike a receipt without its id.
            HouseholdRoute.Notifications(household)
        }
        else -> null
    }
}
