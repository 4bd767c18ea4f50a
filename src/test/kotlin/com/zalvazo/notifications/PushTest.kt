/*
 * Tests push on the app's own Application: the one-time ask, registering Firebase's token after
 * sign-in, showing a received push as a notification, and routing its tap into PushRouter.shared
 * on a cold start and on a running activity. It also covers how PushRoute reads push data and how
 * PushResolver tells a gone target from a failed lookup. A Backend is started with each instance,
 * and stop both claims on the shared router and stops the backend, since the router outlives the
 * test.
 */
package com.zalvazo.notifications

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.zalvazo.MainActivity
import com.zalvazo.net.ApiError
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.Session
import com.zalvazo.stubs.Account
import com.zalvazo.stubs.AndroidKeyStoreStandIn
import com.zalvazo.stubs.Backend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Push on the app's own Application: registering the token, showing a push, and routing its tap. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = Backend().start()

    @After fun stop() {
        // PushRouter.shared is process-wide, so each test ends with a claim on it with both flags
        // set before the backend stops.
        PushRouter.shared.claim(signedIn = true, homesLoaded = true)
        backend.stop()
    }

    /**
     * Polls up to 10 seconds. Each round idles the main looper so posted work runs, then sleeps 20
     * ms for background threads; check throws "timed out" at the deadline.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun askOnceThenRegisterTheTokenFirebaseHandsOver() = runBlocking {
        // The app asks on sign-in only until markAsked records that it has asked.
        assertTrue(PushNotifications.asksOnSignIn(context))
        PushNotifications.markAsked(context)
        assertFalse(PushNotifications.asksOnSignIn(context))

        val account = Account(backend.newId(), "sam@example.test", "correct horse battery", "Sam").also { backend.accounts[it.id] = it }
        AndroidKeyStoreStandIn.install()
        Session.live(context).signIn("sam@example.test", "correct horse battery")
        // The token is handed over after sign-in. Sending it to the server happens later, hence
        // the waits that follow.
        Robolectric.setupService(ZalvazoMessagingService::class.java).onNewToken("token-1")
        // singleOrNull is null with zero or several devices, so this waits for exactly one device
        // holding the token.
        waitUntil { account.devices.values.singleOrNull()?.pushToken == "token-1" }
        waitUntil { PushNotifications.state.value.registered }
        Session.live(context).signOut()
    }

    @Test fun aPushIsShownAndItsTapReachesTheRouterColdAndRunning() {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Everything the app reads travels in the data map: kind, the ids, the title and the body.
        val message = RemoteMessage.Builder("app@fcm.example").setMessageId("m-1").setData(
            mapOf("kind" to "new_message", "household_id" to "h-1", "thread_id" to "t-1", "title" to "Sam", "body" to "Dinner at 7?"),
        ).build()
        Robolectric.setupService(ZalvazoMessagingService::class.java).onMessageReceived(message)
        // single() also checks that exactly one notification was posted.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Dinner at 7?", shadowOf(shown).contentText)

        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // savedIntent is the Intent the notification's PendingIntent would start. Building
        // MainActivity from it is the cold-start tap.
        val tap = shadowOf(shown.contentIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals(PushRoute.Thread("h-1", "t-1", null), PushRouter.shared.pending.value)

        val reminder = android.content.Intent(context, MainActivity::class.java)
            .putExtra("kind", "reminder").putExtra("household_id", "h-1").putExtra("list_id", "l-1").putExtra("item_id", "i-1")
        // newIntent on the live activity is the running path; the pending route is replaced by the
        // reminder's.
        activity.newIntent(reminder)
        assertEquals(PushRoute.Reminder("h-1", "l-1", "i-1", null), PushRouter.shared.pending.value)
        // Closes the activity's lifecycle so it does not outlive the test.
        activity.pause().stop().destroy()
    }

    @Test fun routesReadFromThePushData() {
        // A blank parent_thread_id counts as absent, giving a Thread. With "p" the same data gives
        // a Subthread. A reminder without list_id and an "invite" give no route.
        val message = mapOf("kind" to "new_message", "thread_id" to "t", "parent_thread_id" to " ", "household_id" to "h")
        assertEquals(PushRoute.Thread("h", "t", null), PushRoute.from(message))
        assertEquals(PushRoute.Subthread("h", "t", "p", null), PushRoute.from(message + ("parent_thread_id" to "p")))
        assertNull(PushRoute.from(mapOf("kind" to "reminder", "household_id" to "h", "item_id" to "i")))
        assertNull(PushRoute.from(mapOf("kind" to "invite", "household_id" to "h")))
    }

    /**
     * With no household, the 500 from "a" makes the result Failed. A 404 thread, a household not
     * in the list and a 403 on items make it Gone. Once "c" is listed, its threads include "t" and
     * the thread is found there.
     */
    @Test fun resolvingTellsGoneFromFailed() = runBlocking {
        val homes = listOf(Household("a", "A", "owner"), Household("b", "B", "owner"))
        val thread = ChatThreadSummary(id = "t", kind = "chat", bobbyMode = "on", createdAt = "", updatedAt = "", unread = 0, lastSeq = 0)
        val threads: suspend (String) -> List<ChatThreadSummary> = { id ->
            when (id) {
                "a" -> throw ApiError(500, "down")
                "b" -> throw ApiError(404, "gone")
                else -> listOf(thread)
            }
        }
        val noItems: suspend (String, String) -> List<com.zalvazo.net.ListItem> = { _, _ -> throw ApiError(403, "no") }
        assertEquals(PushDestination.Failed, PushResolver.resolve(PushRoute.Thread(null, "t", null), homes, threads, noItems))
        assertEquals(PushDestination.Gone, PushResolver.resolve(PushRoute.Thread("b", "t", null), homes, threads, noItems))
        assertEquals(PushDestination.Gone, PushResolver.resolve(PushRoute.Thread("c", "t", null), homes, threads, noItems))
        assertEquals(PushDestination.Gone, PushResolver.resolve(PushRoute.Reminder("a", "l", "i", null), homes, threads, noItems))
        val found = PushResolver.resolve(PushRoute.Thread("c", "t", null), homes + Household("c", "C", "owner"), threads, noItems)
        assertEquals("c", (found as PushDestination.Thread).household.id)
    }
}
