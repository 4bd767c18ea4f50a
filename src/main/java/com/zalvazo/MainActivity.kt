package com.zalvazo

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.zalvazo.location.LocationReporter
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
import com.zalvazo.net.AggregateApi
import com.zalvazo.notifications.PushNotifications
import com.zalvazo.notifications.PushRouter
import com.zalvazo.photos.AlbumChoiceStore
import com.zalvazo.screens.AggregateViewModel
import com.zalvazo.screens.PhotosViewModel
import com.zalvazo.screens.PrefsPasskeyOfferMemory
import com.zalvazo.screens.SignInViewModel
import com.zalvazo.telemetry.Instrumentation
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
            val answered = kotlinx.coroutines.CompletableDeferred<Unit>()
            permissionAnswered = answered
            permissionAsker.launch(photoPermissions)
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
                val captions = com.zalvazo.photos.PhotoReadingPass.forDevice(applicationContext, photosBackend, photoLibrary)
                val spool = com.zalvazo.photos.AlbumBytes.shared(applicationContext)
                PhotosViewModel(
                    photosBackend,
                    backend,
                    photoLibrary,
                    preferences,
                    albumChoices,
                    toSend,
                    deviceId = { session.deviceId() },
                    scope = scope,
                    readingPass = captions,
                    albumBytes = spool,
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
            val residencies = remember { com.zalvazo.screens.HouseholdDirectory(backend, householdSelection) }
            val aggregateViewModel = remember { AggregateViewModel(aggregateBackend, preferences, householdSelection, residencies) }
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
                residencies,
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
