package com.zalvazo

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.location.LocationReporter
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.AggregateApi
import com.zalvazo.net.ApiClient
import com.zalvazo.net.CalendarsApi
import com.zalvazo.net.ChatApi
import com.zalvazo.net.CredentialManagerPasskeys
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListsApi
import com.zalvazo.net.PhotosApi
import com.zalvazo.net.PreferencesActiveHouseholdStore
import com.zalvazo.net.Session
import com.zalvazo.net.TermsApi
import com.zalvazo.notifications.PushNotifications
import com.zalvazo.notifications.PushRouter
import com.zalvazo.photos.AlbumChoiceStore
import com.zalvazo.photos.AttachmentUploading
import com.zalvazo.screens.AggregateViewModel
import com.zalvazo.screens.CalendarWriteViewModel
import com.zalvazo.screens.HouseholdDirectory
import com.zalvazo.screens.HouseholdScope
import com.zalvazo.screens.PhotosViewModel
import com.zalvazo.screens.PrefsPasskeyOfferMemory
import com.zalvazo.screens.SignInScreen
import com.zalvazo.screens.SignInViewModel
import com.zalvazo.screens.tabContent
import com.zalvazo.telemetry.Instrumentation
import com.zalvazo.theme.Mode
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.ZalvazoTheme
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * The single activity hosting the Compose app.
 */
class MainActivity : ComponentActivity() {

    override fun onStart() {
        super.onStart()
        // Reports the location state each time the app comes to the foreground.
        lifecycleScope.launch { LocationReporter.foregrounded(applicationContext) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied before `setContent`, so the first frame already has the right bars.
        com.zalvazo.theme.SystemBars.apply(window)
        // What launched us, if a notification did. A tap that found the app running arrives on
        // `onNewIntent` instead, below.
        if (savedInstanceState == null) routeTap(intent)
        // Only on a fresh start, not on recreation.
        if (savedInstanceState == null) {
            lifecycleScope.launch { com.zalvazo.vision.DeviceVision.retire(applicationContext) }
        }

        // Started before the session, which takes its event sink.
        val instrumented = Instrumentation.start(application)
        // The one session both the API client's bearer tokens and the telemetry events go through.
        val session = Session.live(applicationContext, instrumented.events)
        // Launched in `lifecycleScope`, so it is cancelled if the activity is destroyed first.
        lifecycleScope.launch { LocationReporter.resume(applicationContext) }
        val httpClient = ApiClient("https://api.service.example", session)
        // Refreshes this device's push registration.
        PushNotifications.refresh(applicationContext)

        val backend = HouseholdsApi(httpClient, instrumented.events)
        val chatBackend = ChatApi(httpClient)
        val photosBackend = PhotosApi(httpClient)
        val aggregateBackend = AggregateApi(httpClient)
        val listsBackend = ListsApi(httpClient)
        val calendarsBackend = CalendarsApi(httpClient)
        val termsBackend = TermsApi(httpClient)
        val preferences = PreferencesActiveHouseholdStore(applicationContext)
        // The runtime permission this OS version gates photo reading on.
        val photoPermissions: Array<String> = when {
            // On 34 and later the user may grant only selected items, hence the third permission.
            // On 33 images and video are separate permissions. Below 33 broad storage read is the
            // gate.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                arrayOf(
                    android.Manifest.permission.READ_MEDIA_IMAGES,
                    android.Manifest.permission.READ_MEDIA_VIDEO,
                    android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                )
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
            else -> arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // The outcome is not needed here: the callback only releases whoever waits for the prompt
        // to be answered.
        var permissionAnswered: kotlinx.coroutines.CompletableDeferred<Unit>? = null
        // Activity-result launchers have to be registered before the activity reaches STARTED,
        // which is why this happens in `onCreate` and not when the prompt is needed.
        val permissionAsker = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
        ) { permissionAnswered?.complete(Unit); permissionAnswered = null }
        // Suspends until the permission prompt is answered, whether the user grants or denies.
        // Callers must check the grant themselves.
        val requestMediaAccess: suspend () -> Unit = {
            val pending = permissionAnswered
            val answered = pending ?: kotlinx.coroutines.CompletableDeferred<Unit>()
            if (pending == null) {
                permissionAnswered = answered
                permissionAsker.launch(photoPermissions)
            }
            answered.await()
        }

        setContent {
            // `remember` keeps these objects across recompositions only. A recreated activity runs
            // `setContent` again and builds fresh ones.
            val signInViewModel = remember {
                SignInViewModel(
                    session = session,
                    authenticator = CredentialManagerPasskeys(this@MainActivity),
                    offerMemory = PrefsPasskeyOfferMemory(applicationContext),
                )
            }
            // A scope bound to this composition, handed to the photos view-model.
            val scope = rememberCoroutineScope()
            // The device's own library, built once and shared by the reading pass, the photos
            // view-model and the attachment uploader.
            val photoLibrary = remember {
                com.zalvazo.photos.MediaStoreLibrary(applicationContext, AlbumChoiceStore(applicationContext), requestMediaAccess)
            }
            val photosViewModel = remember {
                val albumChoices = AlbumChoiceStore(applicationContext)
                val toSend = com.zalvazo.photos.AssetLedgerStore(applicationContext)
                // The reading pass reads through the same library instance the view-model is
                // given.
                val readingPass = com.zalvazo.photos.PhotoReadingPass.forDevice(applicationContext, photosBackend, photoLibrary)
                val albumBytes = com.zalvazo.photos.AlbumBytes.shared(applicationContext)
                PhotosViewModel(
                    photosBackend,
                    backend,
                    photoLibrary,
                    preferences,
                    albumChoices,
                    toSend,
                    deviceId = { session.deviceId() },
                    scope = scope,
                    readingPass = readingPass,
                    albumBytes = albumBytes,
                )
            }
            // Uploads picked attachments from the same library; rebuilt only if the library changes.
            val attachments = remember(photoLibrary) {
                // The device id is read through the lambda at each use, not captured once here.
                com.zalvazo.photos.SessionAttachmentUploader(photosBackend, photoLibrary) { session.deviceId() }
            }
            // The household scope and directory, shared by everything downstream.
            val householdSelection = remember { com.zalvazo.screens.HouseholdScope.shared(applicationContext) }
            // Built after the household scope because the directory takes it. The aggregate
            // view-model below takes both.
            val directory = remember { com.zalvazo.screens.HouseholdDirectory(backend, householdSelection) }
            val aggregateViewModel = remember { AggregateViewModel(aggregateBackend, preferences, householdSelection, directory) }
            val calendarWriteViewModel = remember { com.zalvazo.screens.CalendarWriteViewModel(calendarsBackend, backend) }
            AppRoot(
                signInViewModel,
                backend,
                chatBackend,
                preferences,
                photosViewModel,
                attachments,
                aggregateViewModel,
                aggregateBackend,
                listsBackend,
                calendarWriteViewModel,
                termsBackend,
                householdSelection,
                directory,
            )
        }
    }

    /** An app already open collects a tap here; `onCreate` covers the cold start that delivered its tap. */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // `getIntent()` answers with whatever was current at construction unless replaced here.
        setIntent(intent)
        // Routed after `setIntent`, so the tapped intent is already the current one.
        routeTap(intent)
    }

    /** Hands a notification tap's extras to the push router. */
    private fun routeTap(intent: android.content.Intent?) {
        // A null intent or one without extras routes nothing.
        val extras = intent?.extras ?: return
        // Only taps carrying a `kind` are routed.
        if (!extras.containsKey("kind")) return
        // `getString` yields null for any extra that is not a String, so such keys reach the
        // router with a null value.
        PushRouter.shared.tapped(extras.keySet().associateWith(extras::getString))
    }
}

/**
 * Root of the app: the sign-in form until a session exists, then the signed-in
 * surface with its four tabs (Home, Threads, assistant, Settings).
 */
@Composable
fun AppRoot(
    model: SignInViewModel,
    api: HouseholdsApi,
    chat: ChatApi,
    activeHouseholds: ActiveHouseholdStore,
    photos: PhotosViewModel,
    photoUploader: AttachmentUploading,
    bobby: AggregateViewModel,
    aggregateApi: AggregateApi,
    lists: ListsApi,
    calendar: CalendarWriteViewModel,
    terms: com.zalvazo.net.TermsApi,
    scope: HouseholdScope,
    directory: HouseholdDirectory,
) {
    val signedIn by model.signedIn.collectAsState()
    // Feeds offerPasskey, so the passkey offer is only considered after a password sign-in.
    val signedInWithPassword by model.signedInWithPassword.collectAsState()

    val context = androidx.compose.ui.platform.LocalContext.current

    // Push: whatever the permission answer, refresh the push registration.
    val askPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) {
        // Runs whether the permission was granted or denied.
        PushNotifications.refresh(context)
    }
    // Keyed on signedIn, so this runs on every transition to signed in and does nothing on
    // sign-out.
    LaunchedEffect(signedIn) {
        if (!signedIn) return@LaunchedEffect
        if (PushNotifications.asksOnSignIn(context)) {
            // Marked before asking, so the prompt is shown only once.
            PushNotifications.markAsked(context)
            askPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            PushNotifications.refresh(context)
        }
    }

    // Try to restore the previous session on launch.
    LaunchedEffect(Unit) { model.restore() }
    if (signedIn) {
        SignedIn(
            api = api,
            chat = chat,
            activeHouseholds = activeHouseholds,
            photos = photos,
            photoUploader = photoUploader,
            bobby = bobby,
            aggregateApi = aggregateApi,
            lists = lists,
            calendar = calendar,
            terms = terms,
            scope = scope,
            directory = directory,
            onSignOut = {
                // Sign-out ends location tracking, unregisters push, then signs out.
                LocationReporter.reconcile(context, sharingAnywhere = false)
                PushNotifications.signedOut(context)
                model.signOut()
            },
            onForgetMe = {
                LocationReporter.reconcile(context, sharingAnywhere = false)
                model.forgetMe()
            },
            onCloseLogin = {
                LocationReporter.reconcile(context, sharingAnywhere = false)
                model.closeLogin()
            },
            offerPasskey = signedInWithPassword,
        )
    } else {
        SignInScreen(model)
    }
}

/** The signed-in surface: tab bar, push routing, chrome and the active tab. */
@Composable
private fun SignedIn(
    api: HouseholdsApi,
    chat: ChatApi,
    activeHouseholds: ActiveHouseholdStore,
    photos: PhotosViewModel,
    photoUploader: AttachmentUploading,
    bobby: AggregateViewModel,
    aggregateApi: AggregateApi,
    lists: ListsApi,
    calendar: CalendarWriteViewModel,
    terms: com.zalvazo.net.TermsApi,
    scope: HouseholdScope,
    directory: HouseholdDirectory,
    onSignOut: suspend () -> Unit,
    onForgetMe: suspend () -> Unit,
    onCloseLogin: suspend () -> Unit,
    offerPasskey: Boolean = false,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The Home model reads through this device's asset ledger.
    val ledger = remember(context) { com.zalvazo.photos.AssetLedgerStore(context) }
    // Rebuilt whenever any dependency changes. bobby is a key because its aheadRead is passed in.
    val homeModel = remember(api, activeHouseholds, aggregateApi, ledger, scope, directory, bobby) {
        com.zalvazo.screens.HomeViewModel(
            api, activeHouseholds, aggregateApi, ledger, scope, directory,
            bobby.aheadRead,
        )
    }
    // The assistant's current name, shown on its tab.
    val assistantName by homeModel.assistantName.collectAsState()
    // Passkey enrollment offer after a password sign-in.
    val passkeyOffer = remember(api, context) {
        com.zalvazo.screens.PasskeyOfferViewModel(
            api = com.zalvazo.net.PasskeysApi(api.client),
            authenticator = com.zalvazo.net.CredentialManagerPasskeys(context),
            memory = com.zalvazo.screens.PrefsPasskeyOfferMemory(context),
            label = android.os.Build.MODEL,
        )
    }
    // check runs again whenever offerPasskey changes, including back to false.
    androidx.compose.runtime.LaunchedEffect(offerPasskey) {
        passkeyOffer.check(offerPasskey)
    }
    com.zalvazo.screens.PasskeyOfferDialogs(passkeyOffer)

    // Resuming the app refreshes the household directory.
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    val refreshScope = androidx.compose.runtime.rememberCoroutineScope()
    androidx.compose.runtime.DisposableEffect(lifecycle, directory) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME
                // straight away, so this also refreshes on first composition.
                refreshScope.launch {
                    directory.refresh()
                }
            }
        }
        lifecycle.addObserver(observer)
        // Removed on dispose or when lifecycle or directory changes, so stale observers never
        // trigger duplicate refreshes.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Every directory read re-reconciles location reporting.
    val reporterContext = androidx.compose.ui.platform.LocalContext.current.applicationContext
    androidx.compose.runtime.LaunchedEffect(directory) {
        // Each read's households go to the reporter in their own coroutine, so a slow refresh does
        // not hold back collection of later reads.
        directory.reads.collect(HomesCollector(refreshScope, reporterContext))
    }

    // rememberSaveable keeps the selected tab across configuration changes and process recreation.
    val tabState = rememberSaveable { mutableStateOf(Tab.HOME) }
    var tab by tabState

    // A notification tap parks a PushRoute in the router; this scope consumes it
    // once the household directory has loaded.
    val pushRouter = com.zalvazo.notifications.PushRouter.shared
    val pendingRoute by pushRouter.pending.collectAsState()
    val directoryLoaded by directory.loaded.collectAsState()
    // Plain remember, so an open reminder is not restored after recreation.
    val openingState = remember { mutableStateOf<ReminderOpening?>(null) }
    var pendingOpening by openingState
    // One notice surface for routes that cannot be delivered.
    val noticeState = remember { mutableStateOf<com.zalvazo.notifications.PushNotice?>(null) }
    var goneNotice by noticeState
    androidx.compose.runtime.LaunchedEffect(pendingRoute, directoryLoaded) {
        if (pendingRoute == null) return@LaunchedEffect
        // directoryLoaded is a key of this effect, so when it turns true the effect runs again and
        // reaches the claim.
        if (!directoryLoaded) {
            // Load the directory first; this effect re-runs once it has loaded.
            directory.refresh()
            return@LaunchedEffect
        }
        // Claimed only after the directory has loaded. A null claim means there is nothing to act
        // on, so the effect stops without touching the tab.
        val route = pushRouter.claim(true, true) ?: return@LaunchedEffect
        // The route is handled in refreshScope rather than this effect's own scope. A restart
        // caused by a change in pendingRoute or directoryLoaded therefore cannot cancel a route
        // that has already been claimed.
        refreshScope.launch {
            openPushDestination(
                directory, route, scope, pushRouter, api, chat, lists, tabState, openingState, noticeState,
            )
        }
    }
    // Only one notice is held, so a later undeliverable route replaces an earlier notice that is
    // still showing.
    goneNotice?.let { notice ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { goneNotice = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { goneNotice = null }) { Text("OK") }
            },
            title = { Text(notice.title) },
            text = { Text(notice.body) },
        )
    }

    // Back closes an open reminder first. With none open, this handler is disabled and Back falls
    // through.
    androidx.activity.compose.BackHandler(enabled = pendingOpening != null) {
        pendingOpening = null
    }

    // One chrome flag shared with the screens through a CompositionLocal.
    val chromeModes = remember { com.zalvazo.theme.ChromeModes() }
    // The window's system bars follow the current chrome mode.
    val activity = androidx.compose.ui.platform.LocalContext.current as? android.app.Activity
    val window = activity?.window
    // Keyed on the mode, so the bars are reapplied on every chrome mode change.
    androidx.compose.runtime.LaunchedEffect(chromeModes.mode, window) {
        if (window != null) com.zalvazo.theme.SystemBars.apply(window, chromeModes.mode)
    }
    androidx.compose.runtime.CompositionLocalProvider(
        com.zalvazo.photos.LocalAttachmentUploader provides photoUploader,
        com.zalvazo.theme.LocalChromeModes provides chromeModes,
    ) {
    ZalvazoTheme(mode = Mode.HOUSEHOLD) {
        val theme = com.zalvazo.theme.LocalTheme.current
        // Read from chromeModes.mode, so the ground colour follows mode changes made by screens.
        val hostMode = com.zalvazo.theme.colorFor(chromeModes.mode, com.zalvazo.theme.Role.GROUND)
        androidx.compose.material3.Scaffold(
            bottomBar = {
                com.zalvazo.screens.NavigationWhileKeyboardHidden {
                    androidx.compose.material3.NavigationBar(
                        containerColor = theme.raised,
                    ) {
                        TabItem(Tab.HOME, tab, "Home", R.drawable.ic_nav_home) { tab = it }
                        TabItem(Tab.THREADS, tab, "Threads", R.drawable.ic_nav_threads) { tab = it }
                        TabItem(
                            Tab.ASSISTANT,
                            tab,
                            AssistantCopy.render("{assistant}", assistantName),
                            R.drawable.ic_nav_bobby,
                        ) { tab = it }
                        TabItem(Tab.SETTINGS, tab, "Settings", R.drawable.ic_nav_settings) { tab = it }
                    }
                }
            },
            containerColor = hostMode,
        ) { padding ->
            // tabContent keeps the content above the measured tab bar; an open
            // reminder replaces the active tab until it is dismissed.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.fillMaxSize().tabContent(padding),
                contentAlignment = androidx.compose.ui.Alignment.TopStart
            ) {
                // The editor's composable call returns Unit, so the elvis branch runs only when no
                // reminder is open.
                pendingOpening?.let { opening ->
                    com.zalvazo.screens.ReminderEditorScreen(
                        com.zalvazo.net.AlertsApi(api.client),
                        opening.household.id,
                        opening.item.id,
                    ) { pendingOpening = null }
                } ?: when (tab) {
                    Tab.HOME -> com.zalvazo.screens.HomeScreen(homeModel, api, activeHouseholds, photos)
                    Tab.THREADS ->
                        com.zalvazo.screens.ThreadsSurface(
                            api,
                            chat,
                            activeHouseholds,
                            scope,
                            directory,
                            photoUploader,
                        )
                    Tab.ASSISTANT ->
                        com.zalvazo.screens.BobbySurface(
                            bobby,
                            photos,
                            lists,
                            api,
                            activeHouseholds,
                            calendar,
                            assistantName,
                        )
                    Tab.SETTINGS ->
                        com.zalvazo.screens.SettingsScreen(
                            homeModel,
                            api,
                            activeHouseholds,
                            terms,
                            photos,
                            onSignOut = onSignOut,
                            onForget = onForgetMe,
                            onCloseLogin = onCloseLogin,
                            uploading = photoUploader,
                        )
                }
            }
        }
    }
    }
}

/**
 * One tab in the bar. It is selected when mine equals current, and tapping it reports mine back
 * through onTab.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.TabItem(
    mine: Tab,
    current: Tab,
    label: String,
    icon: Int,
    onTab: (Tab) -> Unit,
) {
    val theme = com.zalvazo.theme.LocalTheme.current
    // The icon has no content description because the text label already names the tab.
    NavigationBarItem(
        selected = mine == current,
        onClick = { onTab(mine) },
        icon = {
            androidx.compose.material3.Icon(
                androidx.compose.ui.res.painterResource(icon),
                contentDescription = null
            )
        },
        label = { Text(label, style = typeStyle(TypeStep.EYEBROW)) },
        colors =
            androidx.compose.material3.NavigationBarItemDefaults.colors(
                selectedIconColor = theme.accent,
                selectedTextColor = theme.accentText,
                indicatorColor = theme.chipFill,
                unselectedIconColor = theme.text3,
                unselectedTextColor = theme.text3,
            )
    )
}
