/*
 * Builds a household notification-preferences editor. When the household changes, it loads the
 * preferences and a delivery flag from AlertsApi and copies the quiet-hours strings into local
 * text state. Each toggle replaces the whole preferences object with an edited copy. Saving checks
 * both times against a 24-hour HH:MM pattern, sends a copy that carries the quiet hours, and then
 * adopts the object the server returns. Device push status is read from PushNotifications.state,
 * which is refreshed on load, on every resume and after a denied permission request.
 */
package com.zalvazo.screens

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.SwitchRow
import com.zalvazo.components.TextField
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.NotificationPreferences
import com.zalvazo.notifications.PushNotifications
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Edits one household's notification preferences and quiet hours, and shows whether this
 * device is registered for push notifications.
 */
@Composable
fun NotificationPreferencesScreen(
    api: AlertsApi,
    householdId: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is removed and added again if the owner changes.
    // Refreshing on resume picks up a permission the user changed in system settings while away
    // from the screen.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                PushNotifications.refresh(context)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // collectAsState recomposes on each emission, so the status text and the Refresh button follow
    // the latest push state without further calls.
    val pushState by PushNotifications.state.collectAsState()
    // A grant goes straight to opt-in. A denial only refreshes, so the permitted flag reflects the
    // refusal.
    val notificationsLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) PushNotifications.optIn(context) else PushNotifications.refresh(context)
        }
    // Keyed on householdId, so switching households clears the loaded preferences and hides the
    // editor until the new load completes.
    var prefs by remember(householdId) { mutableStateOf<NotificationPreferences?>(null) }
    var start by remember { mutableStateOf("") }
    var end by remember { mutableStateOf("") }
    // Stays null until the page call succeeds, and the delivery status text is hidden while it is
    // null.
    var configured by remember { mutableStateOf<Boolean?>(null) }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Preferences are assigned before the page call, so if only the page call throws, the editor
    // still appears without the delivery status.
    LaunchedEffect(householdId) {
        PushNotifications.refresh(context)
        try {
            prefs = api.preferences(householdId)
            start = prefs?.quietHoursStart ?: ""
            end = prefs?.quietHoursEnd ?: ""
            configured = api.page(householdId).delivery.fcmConfigured
        } catch (cancelled: CancellationException) {
            // Rethrowing lets the effect stop when householdId changes or the screen leaves
            // composition. Without it, the generic Exception handler below would swallow the
            // cancellation.
            throw cancelled
        } catch (_: Exception) {
            note = "Could not load notification preferences. Try again."
        }
    }

    ScreenView {
        QuietButton("Back", onClick = onBack)
        SectionLabel("Notifications")
        // The whole editor, including Save, composes only after preferences have loaded.
        prefs?.let { current ->
            SwitchRow(
                "Allow pushes for this household", "",
                current.enabled,
            ) { prefs = current.copy(enabled = !current.enabled) }
            SwitchRow("New messages", "", current.newMessage) {
                prefs = current.copy(newMessage = !current.newMessage)
            }
            SwitchRow("Invitations", "", current.invite) {
                prefs = current.copy(invite = !current.invite)
            }
            SwitchRow("Reminders", "", current.reminders) {
                prefs = current.copy(reminders = !current.reminders)
            }
            // Only shown when the preferences carry a message-preview setting.
            current.showMessagePreviews?.let { previews ->
                SwitchRow(
                    "Show message previews",
                    "Pushes show who wrote and what they said. Off, they name only the thread.",
                    previews,
                ) { prefs = current.copy(showMessagePreviews = !previews) }
            }

            SectionLabel("Quiet hours")
            TextField("Start (HH:MM)", start, { start = it })
            TextField("End (HH:MM)", end, { end = it })
            Text(
                "Pushes wait until quiet hours end, unless a reminder is set to come through them.",
                color = LocalTheme.current.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
            PrimaryButton(
                "Save preferences",
                busy,
                onClick = {
                    scope.launch {
                        // Anchored 24-hour pattern: "07:30" and "23:59" match, while "7:30" and
                        // "24:00" do not.
                        val pattern = Regex("^(?:[01][0-9]|2[0-3]):[0-5][0-9]$")
                        // Leaving both fields blank skips the check. If only one is filled, the
                        // blank one fails the pattern; for example, start "22:00" with end ""
                        // shows this note.
                        if ((start.isNotEmpty() || end.isNotEmpty()) &&
                            (!pattern.matches(start) || !pattern.matches(end))
                        ) {
                            note = "Enter valid start and end times, or leave both blank."
                            return@launch
                        }
                        // busy is set only after validation passes, so rejected input never
                        // disables the button.
                        busy = true
                        try {
                            // An empty field becomes null in the saved copy, which is how quiet
                            // hours are turned off.
                            val saved = api.save(
                                householdId,
                                current.copy(
                                    quietHoursStart = start.ifEmpty { null },
                                    quietHoursEnd = end.ifEmpty { null },
                                ),
                            )
                            // The object the server returns replaces the local copy, so the
                            // switches show what was actually stored.
                            prefs = saved
                            note = "Preferences saved."
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (_: Exception) {
                            note = "Could not save notification preferences. Try again."
                        } finally {
                            // finally clears busy on success, on failure and on cancellation
                            // alike.
                            busy = false
                        }
                    }
                },
            )
        }

        configured?.let { deliveryConfigured ->
            Text(
                when {
                    // A missing configuration on either the server side or the device side takes
                    // precedence over the registration and permission checks.
                    !deliveryConfigured || !pushState.configured ->
                        "Push delivery is not configured yet. Alerts still appear here."
                    pushState.registered -> "This device is registered for notifications."
                    !pushState.permitted -> "Notifications are off in system settings. Alerts still appear here."
                    else -> "This device is not registered for notifications yet."
                }
            )
        }
        QuietButton("Enable notifications on this device") {
            when {
                // From Android 13 (TIRAMISU) on, POST_NOTIFICATIONS is a runtime permission and
                // can be prompted for. On older releases the app's notification settings page
                // opens instead, since there is no runtime prompt.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !pushState.permitted ->
                    notificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                !pushState.permitted ->
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                    )
                else -> PushNotifications.optIn(context)
            }
        }
        Text(
            "Lets Zalvazo ask this phone for permission to show notifications.",
            color = LocalTheme.current.text3,
            style = typeStyle(TypeStep.CAPTION),
        )
        // The Refresh button is offered only while PushNotifications reports a failure.
        if (pushState.failed) {
            QuietButton("Refresh") { PushNotifications.refresh(context) }
        }
        // note keeps its last message until a later load, validation or save result replaces it.
        if (note.isNotEmpty()) Text(note)
    }
}
