/*
 * Settings works as a small navigator in which one saveable route state picks the subscreen to
 * draw, and Root draws the settings home. SettingsScreen collects the home view model's flows,
 * reads any crash record from CrashStore and checks whether passkeys are on each time Root
 * appears. It hands every subscreen callbacks that only reassign the route. Back presses climb
 * household routes through householdRouteBack, and every other route goes back to Root. Choosing a
 * household resets the route, activates the household through home.makeActive and then records
 * chosenId, which SettingsRoot compares with the active household to decide whether the household
 * rows appear.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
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
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.EmptyState
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ContentPreferencesApi
import com.zalvazo.net.FeedbackApi
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PasskeysApi
import com.zalvazo.net.TermsApi
import com.zalvazo.photos.AttachmentUploading
import com.zalvazo.telemetry.CrashRecord
import com.zalvazo.telemetry.CrashStore
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import com.zalvazo.vision.NativeReading
import com.zalvazo.vision.NativeTier
import kotlinx.coroutines.launch

// Saves a route as a list of strings: a tag first, then whatever the route needs.
private val settingsRouteSaver: Saver<SettingsRoute, Any> = listSaver<SettingsRoute, String>(
    save = { route ->
        when (route) {
            // Each tag here must match a branch in restore, and an unmatched tag restores as Root.
            // Action stores its enum name and is read back with valueOf. Inside writes its tag
            // followed by whatever saveHouseholdRoute returns, or nothing when that returns null.
            // On restore, a null from restoreHouseholdRoute falls back to Root.
            SettingsRoute.Root -> listOf("root")
            SettingsRoute.DeviceVision -> listOf("deviceVision")
            SettingsRoute.CrashReport -> listOf("crashReport")
            SettingsRoute.AccountDetails -> listOf("accountDetails")
            SettingsRoute.SignInMethods -> listOf("signInMethods")
            SettingsRoute.ClearRecord -> listOf("clearRecord")
            SettingsRoute.Terms -> listOf("terms")
            SettingsRoute.Feedback -> listOf("feedback")
            SettingsRoute.Households -> listOf("households")
            is SettingsRoute.Action -> listOf("action", route.action.name)
            is SettingsRoute.Inside -> listOf("inside") + (saveHouseholdRoute(route.route) ?: emptyList())
        }
    },
    restore = { saved ->
        when (saved.firstOrNull()) {
            "accountDetails" -> SettingsRoute.AccountDetails
            "clearRecord" -> SettingsRoute.ClearRecord
            "action" -> SettingsRoute.Action(HouseholdAction.valueOf(saved[1]))
            "signInMethods" -> SettingsRoute.SignInMethods
            "inside" -> restoreHouseholdRoute(saved.drop(1))?.let { SettingsRoute.Inside(it) } ?: SettingsRoute.Root
            "deviceVision" -> SettingsRoute.DeviceVision
            "feedback" -> SettingsRoute.Feedback
            "terms" -> SettingsRoute.Terms
            "crashReport" -> SettingsRoute.CrashReport
            "households" -> SettingsRoute.Households
            else -> SettingsRoute.Root
        }
    },
)

/**
 * Settings — the home view first, then everything filed behind a row.
 */
@Composable
fun SettingsScreen(
    home: HomeViewModel,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    terms: TermsApi,
    photos: PhotosViewModel? = null,
    onSignOut: suspend () -> Unit,
    onForget: suspend () -> Unit,
    onCloseLogin: suspend () -> Unit,
    uploading: AttachmentUploading? = null,
) {
    // All three are flows on the view model, so each emission recomposes the current subscreen
    // with the new value.
    val state by home.state.collectAsState()
    val active by home.active.collectAsState()
    val name by home.assistantName.collectAsState()
    val ctx = LocalContext.current
    // The crash record is read once for each CrashStore instance and kept in state, so clearing it
    // hides the crash row on Root without reading the store again.
    val crashStore = remember(ctx) { CrashStore(ctx) }
    val record = remember(crashStore) { mutableStateOf<CrashRecord?>(crashStore.read()) }
    val scope = rememberCoroutineScope()
    // chosenId stays null until a household is chosen here, and it survives recreation, so the
    // home view can tell a deliberate choice apart from whatever household happens to be active.
    val chosenId = rememberSaveable { mutableStateOf<String?>(null) }
    val route = rememberSaveable(stateSaver = settingsRouteSaver) { mutableStateOf<SettingsRoute>(SettingsRoute.Root) }
    val currentRoute = route.value
    // Built from the households client and rebuilt only when api changes. The same instance serves
    // the isOn check and the sign-in screen.
    val passkeyApi = remember(api) { PasskeysApi(api.client) }
    val passkeysOn = remember { mutableStateOf(false) }

    // The key is a Boolean, so the effect restarts whenever the screen enters or leaves Root. It
    // reads only on entry: going Root, then SignInMethods, then back to Root runs isOn twice.
    LaunchedEffect(currentRoute is SettingsRoute.Root) {
        if (currentRoute is SettingsRoute.Root) passkeysOn.value = SignInMethodsViewModel.isOn(passkeyApi)
    }

    // The handler is disabled on Root, so a back press there falls through to whatever handler
    // sits outside this screen.
    BackHandler(enabled = currentRoute !is SettingsRoute.Root) {
        val cur = route.value
        route.value = when (cur) {
            is SettingsRoute.Inside -> {
                // The fallback lambda supplies HouseholdRoute.Home. Both a null and Home collapse
                // to Root, so a back press never lands on Inside(Home).
                val up = householdRouteBack(cur.route) { SettingsRoute.Root.asHouseholdRoot() }
                if (up == null || up == SettingsRoute.Root.asHouseholdRoot()) SettingsRoute.Root else SettingsRoute.Inside(up)
            }
            else -> SettingsRoute.Root
        }
    }

    // The route returns to Root before activation starts. chosenId changes only after
    // home.makeActive returns, so the home view keeps its old household rows until then.
    val choose: (String) -> Unit = { id ->
        route.value = SettingsRoute.Root
        scope.launch {
            // chosenId is set only after makeActive returns normally. If the call fails or the
            // scope is cancelled, the old id stays.
            home.makeActive(id)
            chosenId.value = id
        }
    }

    // The when binds r so the Action and Inside branches can read their smart-cast payloads.
    when (val r = currentRoute) {
        SettingsRoute.DeviceVision -> DeviceVisionScreen()

        // ── Crash report detail                          [SCREEN]
        // Clear zeroes the notice, with no confirm.
        SettingsRoute.CrashReport -> CrashReportScreen(record.value) {
            // The store is cleared first and the state second, so the crash row stays gone on Root
            // and does not come back on the next read.
            crashStore.clear()
            record.value = null
        }

        // Ending a household returns to Root and asks the view model to resolve again, so the
        // household rows reflect whatever household remains.
        SettingsRoute.Root -> SettingsRoot(
            selectedHouseholdId = chosenId.value,
            state = state,
            household = active,
            assistantName = name,
            record = record.value,
            passkeysOn = passkeysOn.value,
            api = api,
            store = store,
            onRoute = { route.value = it },
            onSignOut = onSignOut,
            onHouseholdEnded = {
                route.value = SettingsRoute.Root
                scope.launch { home.resolve() }
            },
        )

        // ── Your details                                 [FORM]
        // Account-scoped, not household-scoped.
        SettingsRoute.AccountDetails -> {
            PersonDetailsScreen(scope = PersonDetailsScope.Account, api = api, store = store)
        }

        // A server without passkeys sets passkeysOn to false. Landing on Root then runs the effect
        // above, which reads the real value again.
        SettingsRoute.SignInMethods -> SignInMethodsScreen(
            api = passkeyApi,
            onSwitchedOff = {
                passkeysOn.value = false
                route.value = SettingsRoute.Root
            },
        )

        // ── Clear your record                            [SEQUENCE]
        // Two routes: make the assistant forget you, or close your way back in.
        SettingsRoute.ClearRecord ->
            ClearRecordScreen(assistant = name, onForget = onForget, onCloseLogin = onCloseLogin)

        // ── Terms and privacy                            [COMPOSITE]
        SettingsRoute.Terms -> TermsStandingScreen(api = terms, store = store)

        // ── Bug reports & feature requests               [FORM]
        SettingsRoute.Feedback -> {
            // This remember lives inside the branch, so leaving Feedback forgets the instance and
            // returning builds a new FeedbackApi.
            val feedbackApi = remember(api) { FeedbackApi(api.client) }
            FeedbackScreen(api = feedbackApi, household = active, uploading = uploading)
        }

        // ── Households (the finder)                      [LIST]
        SettingsRoute.Households -> HouseholdListScreen(
            api = api, store = store,
            onSelect = { choose(it.id) },
            onAction = { route.value = SettingsRoute.Action(it) },
        )

        // ── Create a household / Join a household        [SEQUENCE]
        is SettingsRoute.Action -> when (r.action) {
            // Create and join both go through choose, so a new household becomes active and the
            // route lands back on Root.
            HouseholdAction.CREATE -> CreateHouseholdScreen(api = api, store = store, onCreated = choose)
            HouseholdAction.JOIN -> JoinHouseholdScreen(api = api, store = store, onJoined = choose)
        }

        is SettingsRoute.Inside -> HouseholdSettingsDestination(
            route = r.route,
            api = api,
            store = store,
            name = name,
            model = photos,
            onRenamed = home::adoptAssistantName,
            onNavigate = { route.value = SettingsRoute.Inside(it) },
        )
    }
}

/**
 * The receiver is ignored, and the function returns HouseholdRoute.Home in every case.
 */
private fun SettingsRoute.asHouseholdRoot(): HouseholdRoute = HouseholdRoute.Home

/**
 * Builds the settings home: the household finder row, the household half when it applies, the
 * account section and the feedback row.
 */
@Composable
private fun SettingsRoot(
    selectedHouseholdId: String?,
    state: HomeState,
    household: Household?,
    assistantName: String?,
    record: CrashRecord?,
    passkeysOn: Boolean,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    onRoute: (SettingsRoute) -> Unit,
    onSignOut: suspend () -> Unit,
    onHouseholdEnded: () -> Unit,
) {
    ScreenView {
        Text("Settings", color = LocalTheme.current.text, style = typeStyle(TypeStep.DISPLAY))

        SectionLabel("Household settings")
        // The active household opens into household configuration. A
        // different household is NOT the default; it is one deliberate
        // switch first, then the same configuration surface.
        val active = household?.id == selectedHouseholdId && selectedHouseholdId != null
        // The null check matters. With no household and no choice, null equals null, and without
        // it the row would read "Change household".
        DisclosureRow(
            label = if (active) "Change household" else "Choose a household",
            subtitle = "",
            onClick = { onRoute(SettingsRoute.Households) },
        )

        // When active is false, the household half still shows for a Populated state with no
        // household, which gives the create and join prompt. Loading and Error appear only once a
        // household has been chosen and is active.
        if (active || (state is HomeState.Populated && household == null)) {
            HouseholdHalf(
                state = state,
                household = household,
                api = api,
                store = store,
                onRoute = onRoute,
                onHouseholdEnded = onHouseholdEnded,
            )
        }

        AccountSection(
            assistantName = assistantName,
            record = record,
            passkeysOn = passkeysOn,
            api = api,
            onRoute = onRoute,
            onSignOut = onSignOut,
        )

        SectionLabel("Bug reports & feature requests")
        DisclosureRow(
            "Bug reports & feature requests",
            "Tell the people who make the app what broke, or what you wish it did.",
        ) { onRoute(SettingsRoute.Feedback) }
    }
}

@Composable
private fun HouseholdHalf(
    state: HomeState,
    household: Household?,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    onRoute: (SettingsRoute) -> Unit,
    onHouseholdEnded: () -> Unit,
) {
    val t = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
        when (state) {
            HomeState.Loading -> CircularProgressIndicator(color = t.accent)
            // NoScope and Populated share one layout. A household gets its rows followed by its
            // endings, and no household gets the empty state with create and join.
            HomeState.NoScope, is HomeState.Populated -> {
                if (household != null) {
                    SectionLabel(household.name)
                    HouseholdSettingsRows(
                        household = household,
                        onSelect = { onRoute(SettingsRoute.Inside(it)) },
                    )
                    // The endings are the LAST rows in this section.
                    HouseholdEndings(household, api, store, onHouseholdEnded)
                } else {
                    EmptyState(
                        "No households yet",
                        "Create one, or join with a code from whoever invited you.",
                    )
                    // The chosen action becomes an Action route, which SettingsScreen renders as
                    // the create or join sequence.
                    HouseholdActions { onRoute(SettingsRoute.Action(it)) }
                }
            }

            is HomeState.Error -> {
                // The server message is shown as is, under a fixed heading.
                EmptyState(
                    "That did not load.",
                    state.message,
                )
                // Keeps the household finder one tap away when loading failed.
                DisclosureRow(
                    label = "Switch household",
                    subtitle = "You can belong to more than one. Everything else in the app follows whichever is active.",
                    onClick = { onRoute(SettingsRoute.Households) },
                )
            }
        }
    }
}

@Composable
private fun AccountSection(
    assistantName: String?,
    record: CrashRecord?,
    passkeysOn: Boolean,
    api: HouseholdsApi,
    onRoute: (SettingsRoute) -> Unit,
    onSignOut: suspend () -> Unit,
) {
    val t = LocalTheme.current
    val scope = rememberCoroutineScope()
    // signingOut is passed as PrimaryButton's second argument and stays true while onSignOut runs.
    val signingOut = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
    SectionLabel("Account settings")
    // Built from the households client and remembered for each api, so ContentSafetySettings keeps
    // one instance across recompositions.
    val contentApi = remember(api) { ContentPreferencesApi(api.client) }
    ContentSafetySettings(contentApi)

    NativeReadingRow { onRoute(SettingsRoute.DeviceVision) }

    // Shown only once a crash was recorded.
    if (record != null) {
        DisclosureRow(
            label = "A crash was recorded",
            subtitle = "The app stopped unexpectedly last time. See what it said.",
        ) { onRoute(SettingsRoute.CrashReport) }
    }

    DisclosureRow("Your details", "Your name, on your account") {
        onRoute(SettingsRoute.AccountDetails)
    }

    // The row depends on the passkeysOn value checked on Root, so after passkeys are switched off
    // it stays hidden until that check reads true again.
    if (passkeysOn) {
        DisclosureRow(
            "Sign-in",
            "Passkeys let this phone sign you in with your face, fingerprint or screen lock.",
        ) { onRoute(SettingsRoute.SignInMethods) }
    }

    DisclosureRow(
        "Terms and privacy",
        "What you agreed to, and anything new to read.",
    ) { onRoute(SettingsRoute.Terms) }

    DisclosureRow(
        label = "Clear your record",
        subtitle =
            AssistantCopy.render("Make {assistant} forget you, or close your way in.", assistantName),
    ) { onRoute(SettingsRoute.ClearRecord) }

    PrimaryButton(
        "Sign out",
        signingOut.value,
    ) {
        // The flag is set before the launch, so the button changes on the very next frame. The
        // finally clears it on success, on failure and when the scope is cancelled because this
        // section leaves composition.
        signingOut.value = true
        scope.launch {
            try {
                onSignOut()
            } finally {
                signingOut.value = false
            }
        }
    }
    Text(
        "Sign out of this device.",
        color = t.text3, style = typeStyle(TypeStep.CAPTION),
    )
    }
}

/**
 * One row of the settings home: a label, the subtitle in caption beneath when
 * there is any, and a chevron.
 */
@Composable
fun DisclosureRow(label: String, subtitle: String, onClick: () -> Unit) {
    // Each disclosure row uses the same theme tokens as NativeReadingRow, so the two kinds of row
    // line up visually.
    val t = LocalTheme.current
    Row(
        modifier = Modifier.fillMaxWidth()
            .sizeIn(minWidth = t.hitMin.dp, minHeight = t.hitMin.dp)
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = t.space.s3.dp, vertical = t.space.s2.dp),
        horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all remaining width, which pins the chevron to the trailing
        // edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(t.space.s1.dp),
        ) {
            // The label wears the accent colour.
            Text(label, color = t.accentText, style = typeStyle(TypeStep.BODY))
            // An empty subtitle drops the caption line, as the "Choose a household" row does.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, color = t.text3, style = typeStyle(TypeStep.CAPTION))
            }
        }
        ChevronIcon()
    }
}

/**
 * The on-device vision tier, read from the device when the row appears. It opens the on-device
 * model screen.
 */
@Composable
fun NativeReadingRow(onClick: () -> Unit) {
    val t = LocalTheme.current
    val ctx = LocalContext.current
    // TEXT_AND_LABELS is shown until the effect finishes reading the device tier.
    val tier = remember { mutableStateOf(NativeTier.TEXT_AND_LABELS) }
    // Keyed on Unit, the effect runs once each time the row enters composition, with the context
    // captured at that point.
    LaunchedEffect(Unit) { tier.value = NativeReading.tier(ctx) }
    Column(
        modifier = Modifier.fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = t.space.s3.dp, vertical = t.space.s2.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s1.dp),
    ) {
        Text("On-device vision", color = t.text, style = typeStyle(TypeStep.BODY))
        // The caption follows tier, so it changes from the initial value to the device reading
        // once the effect completes.
        Text(NativeReading.summary(tier.value), color = t.text3, style = typeStyle(TypeStep.CAPTION))
    }
}
