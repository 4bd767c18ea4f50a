package com.zalvazo.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.zalvazo.net.ApiClient
import com.zalvazo.net.Method
import com.zalvazo.net.Session
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * This device's push registration: the notification channel, the permission prompt memory, the
 * token handed to the server, and showing an incoming push as a notification.
 */
object PushNotifications {
    private const val CHANNEL = "messages"
    private const val PLATFORM = "android"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(PushState())

    /** The device's push condition, as the delivery settings show it. */
    val state: StateFlow<PushState> = _state.asStateFlow()

    /** Creates the channel notifications are posted on. */
    fun initialize(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL, "Messages and reminders", NotificationManager.IMPORTANCE_DEFAULT))
        }
        _state.value = _state.value.copy(permitted = permitted(context))
    }

    /** Whether to ask for the notification permission now: once, and only where the OS gates on it. */
    fun asksOnSignIn(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !permitted(context) && !memory(context).asked()

    fun markAsked(context: Context) = memory(context).markAsked()

    /** The user turned notifications on: registers again with what the OS now allows. */
    fun optIn(context: Context) = refresh(context)

    /**
     * Registers this device's push token with the server, [token] when Firebase handed a new one,
     * else the current one. Without a signed-in session nothing is sent.
     */
    fun refresh(context: Context, token: String? = null) {
        val app = context.applicationContext
        _state.value = _state.value.copy(permitted = permitted(app))
        scope.launch {
            val current = try {
                token ?: FirebaseMessaging.getInstance().token.await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // No push service on this device or build: push stays unconfigured.
                _state.value = _state.value.copy(configured = false, registered = false)
                return@launch
            }
            _state.value = _state.value.copy(configured = true)
            val session = Session.live(app)
            val device = session.deviceId() ?: return@launch
            try {
                ApiClient("https://api.service.example", session).requestNoContent(
                    "/me/devices/$device/push-token", Method.PUT, PushToken(current, PLATFORM), authenticated = true,
                )
                memory(app).record(device)
                _state.value = _state.value.copy(registered = true, failed = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(registered = false, failed = true)
            }
        }
    }

    /** Forgets every device registration this install recorded; the server side is [Session.signOut]'s. */
    fun signedOut(context: Context) {
        memory(context).signedOut()
        _state.value = _state.value.copy(registered = false, failed = false)
    }

    /**
     * Posts [message] as a notification whose tap opens the app's launcher activity with the push
     * data as extras.
     */
    fun show(context: Context, message: RemoteMessage) {
        if (!permitted(context)) return
        val data = message.data
        val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        val tap = PendingIntent.getActivity(
            context, data.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info)
            .setContentTitle(message.notification?.title ?: data["title"])
            .setContentText(message.notification?.body ?: data["body"])
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(message.messageId.hashCode(), notification)
    }

    private fun permitted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun memory(context: Context): PushMemory {
        val prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE)
        return PushMemory(object : PushPrefs {
            override fun get(key: String): Boolean = prefs.getBoolean(key, false)
            override fun set(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
            override fun remove(key: String) = prefs.edit().remove(key).apply()
            override fun keys(): Set<String> = prefs.all.keys
        })
    }
}
