/*
 * Tests location sharing against LiveHome's backend: turning sharing on through the sharing
 * screen, the tracker's fallback picture, BackgroundReporter built from the real Android parts and
 * from hand-made fakes, and CurrentLocation's one-shot fix. Each test instance builds its own
 * LiveHome and reads its household while being constructed, and stop tears LiveHome down after
 * every test. Robolectric shadows grant permissions, feed the location manager and run the main
 * looper, so callbacks arrive only when a test idles it.
 */
package com.zalvazo.location

import com.zalvazo.waitFor
import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalvazo.net.ApiClient
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.LocationSharingApi
import com.zalvazo.net.MyShare
import com.zalvazo.net.ReportOutcome
import com.zalvazo.net.Session
import com.zalvazo.screens.LiveHome
import com.zalvazo.screens.LocationSharingScreen
import com.zalvazo.screens.TrackerScreen
import com.zalvazo.stubs.Account
import com.zalvazo.stubs.AndroidKeyStoreStandIn
import com.zalvazo.stubs.locations
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Sharing, the tracker, background reporting and the one-shot fix, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class LocationTest {
    @get:Rule val compose = createComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val live = LiveHome()
    private val api = LocationSharingApi(live.client)
    /**
     * Read with runBlocking during construction; single() fails the test unless the list holds
     * exactly one household.
     */
    private val household = runBlocking { HouseholdsApi(live.client).list().single() }

    @After fun stop() = live.stop()

    /**
     * Grants both location permissions through the shadow, so permission checks in the code under
     * test pass.
     */
    private fun grant() = shadowOf(context).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    )

    /**
     * The fix sits at one fixed place with 12 m accuracy, timestamped `ago` before now as an
     * ISO-8601 string; fix(Duration.ofMinutes(11)) is eleven minutes old.
     */
    private fun fix(ago: Duration = Duration.ZERO) =
        LocationContext(51.5007, -0.1246, 12.0, Instant.now().minus(ago).toString())

    @Test fun shareMyLocationAfterTheDisclosure() {
        grant()
        compose.setContent { LocationSharingScreen(household, api, HouseholdsApi(live.client), "Bobby") }
        compose.waitFor("Share my location with Maple Street")
        compose.onNodeWithText("Share my location with Maple Street").performClick()
        compose.onNodeWithText("Turn on").performClick()
        // Polls the server for up to 10 seconds, because the click only starts the request and
        // sharing is on only once the server says so.
        compose.waitUntil(10_000) { runBlocking { api.mine(household.id) }.sharing }
    }

    @Test fun trackerFallsBackToTheServerPicture() {
        runBlocking {
            // Sharing is turned on and a fresh fix accepted before the screen is built, so the
            // tracker has a reported position to show.
            api.turnOn(household.id)
            assertEquals(ReportOutcome.ACCEPTED, api.report(fix()))
        }
        compose.setContent { TrackerScreen(household, api) {} }
        compose.waitFor("Sam")
        // The live map cannot draw here; the server's picture (600 by 360) takes its place.
        compose.waitUntil(15_000) {
            // The fallback picture is 600 by 360, so height over width is 360 / 600 = 0.6. A node
            // whose ratio lies within 0.01 of that counts as the picture.
            compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Locations")).fetchSemanticsNodes()
                .any { (it.boundsInRoot.height / it.boundsInRoot.width - 0.6f) in -0.01f..0.01f }
        }
    }

    @Test fun reportsWhileSharingAnywhereAndStopsWhenTheServerSaysNot() = runBlocking {
        grant()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // The account goes straight into the backend's account map, so signIn works without
        // registering.
        Account(live.backend.newId(), "robin@example.test", "correct horse battery", "Robin").also { live.backend.accounts[it.id] = it }
        // Installed before Session.live creates the session and signs in.
        AndroidKeyStoreStandIn.install()
        val session = Session.live(context).apply { signIn("robin@example.test", "correct horse battery") }
        val mine = LocationSharingApi(ApiClient("https://api.service.example", session))
        val households = HouseholdsApi(ApiClient("https://api.service.example", session))
        // A new household with sharing on gives refresh a household where the user shares.
        mine.turnOn(households.create("Robin's flat").id)
        val memory = PreferencesSharingMemory(context)
        // As LocationReporter builds it.
        val reporter = BackgroundReporter(
            SystemPermissions(context), SystemLocationScheduler(context), memory,
            { com.zalvazo.net.TokenStore(context).load() != null }, LiveSharingServer(context),
        )
        // refresh asks the server about each listed household; finding sharing in one starts the
        // reporter and writes true to memory, as the next line checks.
        reporter.refresh(households.list())
        assertTrue(reporter.isRunning && memory.read())
        // An eleven-minute-old fix then a fresh one; the fakes test below shows only the fresh one
        // is reported.
        reporter.deliver(fix(Duration.ofMinutes(11)))
        reporter.deliver(fix())
        val robin = live.backend.accounts.values.single { it.email == "robin@example.test" }.id
        // Both fixes carry 12 m accuracy, so this only shows a report reached the backend for
        // Robin.
        assertEquals(12.0, live.backend.locations.spots.getValue(robin).accuracyM, 0.0)
        // Sharing is turned off on the server only, so the reporter learns of it from the next
        // report's answer.
        mine.turnOff(households.list().single().id)
        reporter.deliver(fix())
        // A NOT_SHARING answer stops the reporter and clears the remembered flag.
        assertFalse(reporter.isRunning || memory.read())
        session.signOut()
    }

    @Test fun oneShotFixOrNoneAfterTheTimeout() {
        grant()
        val manager = context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        var found: LocationContext? = null
        // The request is made before the location is simulated, so its listener is registered when
        // the fix arrives.
        CurrentLocation(context).request { found = it }
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12; accuracy = 8f; time = System.currentTimeMillis()
        })
        // The listener runs on the main looper and fires only once the looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(8.0, found!!.accuracyM, 0.0)

        var answered = false
        CurrentLocation(context).request { found = it; answered = true }
        // No location is simulated here. 21 seconds of looper time passes the request's timeout,
        // so the callback is answered with null.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertTrue(answered)
        assertNull(found)
    }

    @Test fun reportingDecisions() = runBlocking {
        val calls = mutableListOf<String>()
        var sharing = true
        // Memory fake that just holds the flag, so the test can read it directly.
        val memory = object : SharingMemory {
            var value = false
            override fun read() = value
            override fun write(value: Boolean) { this.value = value }
        }
        val reporter = BackgroundReporter(
            permissions = object : Permissions { override fun fine() = true; override fun background() = true },
            scheduler = object : LocationScheduler {
                override fun start() { calls += "start" }
                override fun requestFix() { calls += "fix" }
                override fun stop() { calls += "stop" }
            },
            memory = memory,
            credentials = { true },
            server = object : SharingServer {
                // Answers true in its first field only for household "b", so a refresh over "a"
                // and "b" still finds sharing.
                override suspend fun mine(householdId: String) = MyShare(householdId == "b", false)
                override suspend fun report(fix: LocationContext): ReportOutcome {
                    calls += "report"
                    return if (sharing) ReportOutcome.ACCEPTED else ReportOutcome.NOT_SHARING
                }
            },
        )
        reporter.refresh(listOf(com.zalvazo.net.Household("a", "A", "owner"), com.zalvazo.net.Household("b", "B", "owner")))
        // The eleven-minute-old fix is not reported: the expected calls show it leads to
        // requestFix ("fix"), while each fresh fix leads to "report".
        reporter.deliver(fix(Duration.ofMinutes(11)))
        reporter.deliver(fix())
        sharing = false
        reporter.deliver(fix())
        // start comes from refresh, fix from the stale fix, and the first report from the fresh
        // one. The second report answers NOT_SHARING and ends in stop.
        assertEquals(listOf("start", "fix", "report", "report", "stop"), calls)
        assertFalse(memory.value)
        val failing = object : SharingServer {
            // "a" fails and "b" answers not sharing. sharingAnywhere then returns null, not false,
            // because one household's answer is unknown.
            override suspend fun mine(householdId: String): MyShare = if (householdId == "a") error("offline") else MyShare(false, false)
            override suspend fun report(fix: LocationContext) = ReportOutcome.ACCEPTED
        }
        val homes = listOf(com.zalvazo.net.Household("a", "A", "owner"), com.zalvazo.net.Household("b", "B", "owner"))
        assertNull(BackgroundReporter.sharingAnywhere(homes, failing))
    }
}
