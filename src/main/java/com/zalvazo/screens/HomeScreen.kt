/*
 * Renders the household home shell and decides which single layer fills the screen. The
 * two-argument HomeScreen builds a HomeViewModel over the shared HouseholdScope and hands off to
 * the overload that takes a model. That overload collects the model's flows plus local UI flags,
 * then checks layers in a fixed order: dictation overlay, event drill (composer over detail), list
 * drill, then a `when` over introduction, home and settings routes. The overlay and drill layers
 * return early, so nothing beneath them composes. Closing a drill, saving an event or leaving
 * household settings calls model.resolve() to refresh. HomeContent maps each HomeState to a
 * spinner, a selection prompt, the glance or an error.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalvazo.components.EmptyState
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.ScreenView
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.AggregateApi
import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.AggregateList
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.CalendarEvent
import com.zalvazo.net.CalendarsApi
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListsApi
import com.zalvazo.notifications.PushRouter
import com.zalvazo.speech.OnDeviceDictation
import com.zalvazo.theme.LocalTheme
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Saves the active [HouseholdRoute] across rotation / process death; an unsaveable route
 * falls back to home.
 */
private val routeSaver = listSaver<HouseholdRoute, String>(
    save = { saveHouseholdRoute(it) ?: listOf("home") },
    restore = { restoreHouseholdRoute(it) ?: HouseholdRoute.Home },
)

/**
 * App-shell entry: builds the shared [HouseholdScope] for the application context and the
 * [HomeViewModel], then shows the home.
 */
@Composable
fun HomeScreen(api: HouseholdsApi, store: ActiveHouseholdStore) {
    val context = LocalContext.current
    // Keyed on the context, so the shared scope is looked up again only when the composition's
    // context changes; the application context is passed rather than the activity.
    val scope = remember(context) { HouseholdScope.shared(context.applicationContext) }
    // The same HomeViewModel instance is kept across recompositions until api, store or scope
    // changes identity.
    val model = remember(api, store, scope) {
        HomeViewModel(api = api, store = store, scope = scope)
    }
    HomeScreen(model, api = api, store = store)
}

/** Home with an injected [HomeViewModel]. */
@Composable
fun HomeScreen(model: HomeViewModel, api: HouseholdsApi, store: ActiveHouseholdStore, photosModel: PhotosViewModel? = null) {
    val state by model.state.collectAsState()
    // Changes to the selected household ids drive the resolve() effect further down.
    val activeIds by model.scope.selected.collectAsState()
    var alertsOpen by remember { mutableStateOf(false) }
    // Null means unknown: still counting, sheet open, or every read failed; it hides the badge and
    // makes the bell's description fall back to "Alerts".
    var alertCount by remember { mutableStateOf<Int?>(null) }
    var navExpanded by remember { mutableStateOf(false) }
    // The personal dictation entry overlays the whole home while open.
    var dictationOpen by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // check() runs when the dictation object enters composition and close() when it leaves.
    // dictation.available decides whether the mic button is shown at all.
    val dictation = remember { OnDeviceDictation(context) }
    DisposableEffect(dictation) {
        dictation.check()
        onDispose { dictation.close() }
    }
    // Any state other than Populated yields no homes, so firstId is null, the bell is hidden and
    // the alert count is skipped.
    val homes = (state as? HomeState.Populated)?.homes ?: emptyList<Household>()
    val homeIds = homes.map { it.id }
    val firstId = homeIds.firstOrNull()
    // Drill-down selections reset when the lead household changes.
    var aggregateList by remember(firstId) { mutableStateOf<AggregateList?>(null) }
    var aggregateEvent by remember(firstId) { mutableStateOf<AggregateEvent?>(null) }
    var calendarEvent by remember(firstId) { mutableStateOf<CalendarEvent?>(null) }
    // One write model serves both the event detail and the composer, so edits started in the
    // detail reach the composer through it.
    val calendarModel = remember(api) { CalendarWriteViewModel(CalendarsApi(api.client), api) }
    // Unread badge: sums the unread count of each household's alerts page while the sheet is
    // closed; households whose read fails are skipped, and nothing shows if every read fails.
    LaunchedEffect(homeIds, alertsOpen) {
        // Clearing first removes a stale badge while the sheet is open or while a new count is
        // running.
        alertCount = null
        if (homeIds.isEmpty() || alertsOpen) return@LaunchedEffect
        var total: Int? = null
        for (id in homeIds) {
            try {
                // Example: household A has 2 unread, B throws, C has 3. The total goes null, then
                // 2, stays 2, then 5. If every read throws, total stays null.
                val base = total ?: 0
                total = base + AlertsApi(api.client).page(id).unreadCount
            } catch (ce: CancellationException) {
                // Rethrowing cancellation lets the loop stop when homeIds or alertsOpen change,
                // instead of finishing with stale keys.
                throw ce
            } catch (e: Exception) {
            }
        }
        alertCount = total
    }
    // The open alerts sheet consumes system-back first.
    BackHandler(enabled = alertsOpen) { alertsOpen = false }
    // A notification opening a thread closes the alerts sheet.
    val thread by PushRouter.shared.thread.collectAsState()
    // Only a non-null thread closes the sheet, so clearing the thread does not reopen it.
    LaunchedEffect(thread) { if (thread != null) { alertsOpen = false } }
    val glance by model.glance.collectAsState()
    val aheadReads by model.aheadReads.collectAsState()
    // The next-up value is recomputed only when state, glance or aheadReads change; other
    // recompositions reuse the remembered result.
    val up = remember(state, glance, aheadReads) { model.nextUp() }
    val owesIntroduction by model.owesIntroduction.collectAsState()
    val assistantName by model.assistantName.collectAsState()
    val scope = rememberCoroutineScope()
    val storedCount by model.storedCount.collectAsState()
    // The active route (home or a pushed settings detail) survives rotation / process death.
    var route by rememberSaveable(stateSaver = routeSaver) { mutableStateOf<HouseholdRoute>(HouseholdRoute.Home) }
    // Re-resolve whenever the selected households change.
    LaunchedEffect(activeIds) { model.resolve() }
    // Any pushed route enables the handler below, so system-back pops settings before leaving the
    // screen.
    val navBack = route != HouseholdRoute.Home
    // householdRouteBack yields the parent route, or null, which maps to Home; the lambda tells it
    // how to build a HouseholdSettings route from its argument.
    BackHandler(enabled = navBack) { route = householdRouteBack(route) { HouseholdRoute.HouseholdSettings(it) } ?: HouseholdRoute.Home }
    // The lead household — the first of the set.
    val household = homes.firstOrNull()
    // Dictation wins over every other layer; its BackHandler is composed after the earlier ones,
    // so it receives back first.
    if (dictationOpen) {
        BackHandler { dictationOpen = false }
        PersonalDictationEntry(api, store, dictation.available, { dictationOpen = false })
        return
    }
    // Event drill: the composer replaces the detail while a calendar event is being edited.
    aggregateEvent?.let { card ->
        val compose = calendarEvent
        // While an event is being composed, back and both callbacks clear only the composer,
        // returning to the detail rather than the home.
        if (compose != null) {
            BackHandler { calendarEvent = null }
            // The first callback clears the composer and re-resolves the home; the second only
            // clears the composer.
            EventComposeScreen(calendarModel, compose.householdId, card.household, compose, assistantName, { calendarEvent = null; scope.launch { model.resolve() } }, { calendarEvent = null })
        } else {
            BackHandler { aggregateEvent = null }
            Column(Modifier.fillMaxSize()) {
                TextButton(onClick = { aggregateEvent = null }) { Text("Close") }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The closing callback drops the detail and re-resolves; the trailing lambda
                    // opens the composer for the chosen event.
                    EventDetailScreen(calendarModel, card, assistantName, { aggregateEvent = null; scope.launch { model.resolve() } }) { calendarEvent = it }
                }
            }
        }
        // Returning here keeps the list drill and the home from composing under the event drill.
        return
    }
    // List drill: closing it re-resolves the home.
    aggregateList?.let { card ->
        val listModel = remember(api, card.householdId) {
            AggregateViewModel(AggregateApi(api.client), store, model.scope, model.directory)
        }
        // Shared by back and the Close button, so both paths clear the drill and refresh the same
        // way.
        fun closeList() {
            aggregateList = null
            scope.launch { model.resolve() }
        }
        BackHandler { closeList() }
        Column(Modifier.fillMaxSize()) {
            TextButton(onClick = { closeList() }) { Text("Close") }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                ListDetailScreen(listModel, card, assistantName, ListsApi(api.client))
            }
        }
        return
    }
    // Local vals allow smart casts: route is a delegated var and cannot be narrowed, while current
    // can be narrowed to HouseholdSettings below.
    val introduceHousehold = household
    val current = route
    // Branch order matters: the introduction pre-empts the home only when no settings route is
    // pushed.
    when {
        // The introduction only shows while no settings detail is pushed.
        owesIntroduction && introduceHousehold != null && current == HouseholdRoute.Home ->
            IntroduceScreen(introduceHousehold, api, store, assistantName) { scope.launch { model.introduced(introduceHousehold.id) } }
        current == HouseholdRoute.Home -> ScreenView {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                HomeNavigator(model.scope, model.directory, navExpanded, { navExpanded = it }, store)
                Spacer(Modifier.weight(1f))
                // The mic button appears only when the dictation check reported availability.
                if (dictation.available) {
                    val colors = LocalTheme.current
                    IconButton(
                        onClick = { dictationOpen = true },
                        modifier = Modifier.semantics { contentDescription = "Speak in My Personal Space" },
                    ) {
                        Box(
                            Modifier.size(colors.hitMin.dp).background(colors.chipFill, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            GlyphIcon(Glyph.MIC, tint = colors.accentText)
                        }
                    }
                }
                // With several households the bell opens the notifications hub; otherwise the alerts menu.
                val bellOpensHub = NotificationsHub.bellOpensHub(homes.size)
                // Without a lead household there is no alerts target, so the whole bell is
                // omitted.
                if (firstId != null) {
                    Box {
                        BadgedBox(badge = {
                            if ((alertCount ?: 0) > 0) {
                                // The badge renders only for a positive count, so zero and null
                                // both hide it.
                                Badge { Text(alertCount.toString()) }
                            }
                        }) {
                            IconButton(
                                onClick = { alertsOpen = !alertsOpen },
                                modifier = Modifier.semantics {
                                    // A count of 3 reads "3 unread", 0 reads "0 unread", and null
                                    // reads "Alerts".
                                    contentDescription = alertCount?.let { "{count} unread".replace("{count}", it.toString()) } ?: "Alerts"
                                },
                            ) {
                                GlyphIcon(Glyph.BELL)
                            }
                        }
                        if (bellOpensHub) {
                            if (alertsOpen) {
                                // The hub dialog opts out of the platform default width.
                                Dialog(
                                    onDismissRequest = { alertsOpen = false },
                                    properties = DialogProperties(usePlatformDefaultWidth = false),
                                ) {
                                    // This state lives inside the dialog content, so each
                                    // reopening of the hub starts at its list, not at the last
                                    // detail.
                                    var hubRoute by remember { mutableStateOf<NotificationsHubRoute?>(null) }
                                    // Back leaves a hub detail first, then closes the hub.
                                    BackHandler {
                                        if (hubRoute != null) {
                                            hubRoute = null
                                        } else {
                                            alertsOpen = false
                                        }
                                    }
                                    val hubDetail = hubRoute
                                    if (hubDetail != null) {
                                        // The detail's close callback returns to the hub list and
                                        // leaves the dialog open.
                                        NotificationsHubDestination(hubDetail, api.client, { hubRoute = null })
                                    } else {
                                        NotificationsHubScreen(
                                            model.scope,
                                            model.directory,
                                            api.client,
                                            assistantName,
                                            { alertsOpen = false; navExpanded = true },
                                            { hubRoute = it },
                                            { alertsOpen = false },
                                        )
                                    }
                                }
                            }
                        } else {
                            // The single-household path shows alerts in a dropdown anchored to the
                            // bell instead of a dialog.
                            DropdownMenu(expanded = alertsOpen, onDismissRequest = { alertsOpen = false }) {
                                // Width is the screen width minus 32, capped at 360 (411dp gives
                                // 360, 320dp gives 288); height is 60% of screen height (800dp
                                // gives 480).
                                Box(
                                    Modifier
                                        .width((LocalConfiguration.current.screenWidthDp - 32).coerceAtMost(360).dp)
                                        .height((LocalConfiguration.current.screenHeightDp * 0.6f).dp),
                                ) {
                                    // The menu always shows the first household's alerts; its
                                    // close callback collapses the menu.
                                    AlertsScreen(AlertsApi(api.client), firstId, { alertsOpen = false })
                                }
                            }
                        }
                    }
                }
            }
            // Weather is skipped entirely while no households are loaded.
            if (homes.isNotEmpty()) {
                HomeWeather(api.client, homes)
            }
            // The callbacks open a list drill, open an event drill, expand the navigator, or push
            // a settings route.
            HomeContent(state, glance, up, storedCount, { aggregateList = it }, { aggregateEvent = it }, { navExpanded = true }, { route = it })
        }
        // Finishing household settings returns to Home and re-resolves, so changes made there show
        // on the home.
        current is HouseholdRoute.HouseholdSettings -> HouseholdScreen(
            current.household,
            api,
            store,
            { route = it },
            { route = HouseholdRoute.Home; scope.launch { model.resolve() } },
        )
        else -> HouseholdSettingsDestination(
            current,
            api,
            store,
            assistantName,
            photosModel,
            model::adoptAssistantName,
            { route = it },
        )
    }
}

/**
 * Picks the home body from HomeState. Loading shows an accent spinner, NoScope shows a household
 * prompt whose action expands the navigator, Populated shows the glance with drill callbacks, and
 * Error shows an empty state carrying the error message.
 */
@Composable private fun HomeContent(
    state: HomeState,
    glance: Glance,
    up: NextUp,
    storedCount: Int?,
    onList: (AggregateList) -> Unit,
    onEvent: (AggregateEvent) -> Unit,
    onNav: () -> Unit,
    onRoute: (HouseholdRoute) -> Unit,
) {
    val c = LocalTheme.current
    when (state) {
        HomeState.Loading -> CircularProgressIndicator(color = c.accent)
        HomeState.NoScope -> SelectHomeScreen(onNav)
        is HomeState.Populated -> HomeGlance(state.homes, glance, up, storedCount, onList, onEvent)
        is HomeState.Error -> EmptyState("That did not load.", state.message)
    }
}
