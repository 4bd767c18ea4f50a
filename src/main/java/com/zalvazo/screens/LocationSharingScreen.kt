/*
 * Shows and drives the user's own location-sharing switch for one household. The screen builds a
 * LocationSwitch, wires Android permission launchers and lifecycle events into it, and hands it to
 * a stateless content composable. The content reads the switch's state flows, derives a display
 * face, and routes taps back into the switch. Work starts with load, later resumes re-read, and
 * pending work is cancelled when the screen leaves composition.
 */
package com.zalvazo.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SwitchRow
import com.zalvazo.location.LocationReporter
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.LocationSharingApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Your own location sharing for a household, shown as one switch.
 */
@Composable
fun LocationSharingScreen(
    household: Household,
    api: LocationSharingApi,
    households: HouseholdsApi,
    subject: String?,
) {
    val context = LocalContext.current
    // The reporter is reconciled with the application context, not the activity context.
    val app = context.applicationContext
    val owner = LocalLifecycleOwner.current

    // Keyed on context, so the same asker, and the launcher and lambda fields set on it below,
    // survive recomposition.
    val permission = remember(context) { LauncherLocationPermission(context) }
    // Rebuilt only when household.id, api or households change; a change to subject alone keeps
    // the existing switch and its first subject.
    val flow = remember(household.id, api, households) {
        LocationSwitch(
            household = household,
            api = api,
            households = households,
            assistant = subject,
            authorization = LocationReporter.authorization(context),
            permission = permission,
            reporter = object : LocationReporting {
                // Reconciling is passed whether sharing is on in any household, so the reporter
                // decides across all of them, not just this one.
                override suspend fun reconcile(sharingAnywhere: Boolean) =
                    LocationReporter.reconcile(app!!, sharingAnywhere)
            },
        )
    }
    // The launchers are registered during composition; the permission asker uses them later.
    permission.fineLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permission.answered(permission.fine()) }
    // Each launcher callback ignores its raw result and re-reads the grant through the asker, then
    // passes that to answered.
    permission.backgroundLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { permission.answered(permission.background()) }
    // Read at call time, so the asker can check that the screen is at least STARTED before
    // launching a request.
    permission.isStarted = { owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
    val scope = rememberCoroutineScope()

    // Runs once per switch instance; a new household gives a new switch and a fresh load.
    LaunchedEffect(flow) { flow.load() }
    // Returning to the screen re-reads the state. The first resume follows the initial
    // load in LaunchedEffect, so only later resumes re-read.
    DisposableEffect(owner, flow) {
        // Local to this effect, so re-keying resets it: the first ON_RESUME only sets it, and the
        // second and later ones launch reread.
        var arrived = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME ->
                    if (arrived) scope.launch { flow.reread() } else arrived = true
                // Stop events go straight to the switch, without the arrived check.
                Lifecycle.Event.ON_STOP -> flow.appStopped()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer keeps a replaced switch from receiving lifecycle events.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Pending work is cancelled when the screen leaves composition.
    DisposableEffect(flow) { onDispose { flow.cancelPending() } }

    LocationSharingContent(flow) { openAppSettings(context) }
}

@Composable
fun LocationSharingContent(
    flow: LocationSwitch,
    onOpenSettings: () -> Unit,
) {
    val modelState by flow.model.state.collectAsState()
    // The sharing flag is collected apart from the model state, because the face needs both.
    val sharingNow by flow.model.isSharing.collectAsState()
    val note by flow.note.collectAsState()
    val others by flow.others.collectAsState()
    val inFlight by flow.busy.collectAsState()
    val message by flow.disclosing.collectAsState()
    val scope = rememberCoroutineScope()

    val name = flow.household.name
    // The face combines load state and the live sharing flag into the body, the switch position,
    // the lock, the caption lines and the settings button.
    val shape = LocationSwitch.face(modelState, sharingNow)

    ScreenView {
        val colors = LocalTheme.current
        Text("Location", color = colors.text, style = typeStyle(TypeStep.DISPLAY))
        // Only Shown renders the switch; Loading and Error replace it entirely.
        when (val face = shape.body) {
            LocationSharingFace.Body.Loading -> CircularProgressIndicator(
                color = colors.accent,
            )
            is LocationSharingFace.Body.Error -> ErrorSummary(listOf(face.message))
            LocationSharingFace.Body.Shown -> {
                Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                    note?.let { NotePanel("Location", it) }

                    // The switch is locked while a toggle is in flight as well as when the face
                    // locks it, so repeated taps cannot start overlapping requests.
                    SwitchRow(
                        title = LocationSwitch.title(name),
                        help = LocationSwitch.help(name, others, assistant = flow.assistant),
                        checked = shape.isOn,
                        disabled = shape.isLocked || inFlight,
                    ) {
                        // Launched in this composable's scope, so a pending toggle ends when the
                        // content leaves composition.
                        scope.launch { flow.toggle() }
                    }

                    for (line in shape.lines) {
                        Text(line, color = colors.text3, style = typeStyle(TypeStep.CAPTION))
                    }
                    // The fix lives in the system Settings, outside any dialog of ours.
                    if (shape.opensSettings) {
                        QuietButton("Open Settings", onClick = onOpenSettings)
                    }
                }
            }
        }

        // Disclosure shown before sharing is turned on; "Cancel" leaves it.
        if (message) {
            // A back press or an outside tap counts as Cancel; only "Turn on" proceeds, using this
            // scope for the follow-on work.
            AlertDialog(
                onDismissRequest = { flow.cancel() },
                title = { Text("Share location") },
                text = { Text(LocationSwitch.disclosureBody(name)) },
                confirmButton = {
                    TextButton(onClick = { flow.startProceeding(scope) }) { Text("Turn on") }
                },
                dismissButton = { TextButton(onClick = { flow.cancel() }) { Text("Cancel") } },
            )
        }
    }
}

/** Opens this app's page in the system Settings. */
private fun openAppSettings(context: Context) {
    // Only ActivityNotFoundException is caught; any other failure from startActivity propagates.
    try {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ),
        )
    } catch (e: ActivityNotFoundException) {
        // No settings surface to open. Nothing to do.
    }
}
