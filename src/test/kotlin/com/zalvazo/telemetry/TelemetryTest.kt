package com.zalvazo.telemetry

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalvazo.net.ApiClient
import com.zalvazo.net.Session
import com.zalvazo.net.TelemetryApi
import com.zalvazo.stubs.Account
import com.zalvazo.stubs.AndroidKeyStoreStandIn
import com.zalvazo.stubs.Backend
import com.zalvazo.stubs.string
import com.zalvazo.stubs.telemetry
import com.zalvazo.vision.DeviceVision
import com.zalvazo.vision.ModelDownloads
import com.zalvazo.vision.NativeReading
import com.zalvazo.vision.NativeTier
import com.zalvazo.vision.PictureReader
import com.zalvazo.vision.PictureReading
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** Telemetry, flags, crash capture and the on-device reading, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class TelemetryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend().start()
    private val api = TelemetryApi(ApiClient("https://api.service.example"))

    @After fun stop() = backend.stop()

    private fun member() = Account(backend.newId(), "sam@example.test", "correct horse battery", "Sam")
        .also { backend.accounts[it.id] = it }

    @Test fun aSessionsEventsAreSentWhenTheAppGoesToTheBackground() = runBlocking {
        member()
        // As Instrumentation joins them.
        val events = Events(api, { InstallIdStore(context).installId() }, "1.0+697502", LogSink())
        // screen.pause().stop() below reaches events.backgrounded only through these callbacks,
        // and the test expects the events to arrive after that.
        context.registerActivityLifecycleCallbacks(ForegroundWatch(events::foregrounded, events::backgrounded))
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        AndroidKeyStoreStandIn.install()
        val session = Session.live(context, events).apply { signIn("sam@example.test", "correct horse battery") }
        screen.pause().stop()
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms, for up to ten seconds, until both events have arrived.
        while (backend.telemetry.events.size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(listOf("app_launched", "login_completed"), backend.telemetry.events.map { it.string("event_name") })
        // Both events carry one and the same session id.
        assertEquals(1, backend.telemetry.events.map { it["session_id"] }.distinct().size)
        session.signOut()
    }

    @Test fun flagsAreRefreshedAndKeptForTheNextStart() = runBlocking {
        backend.telemetry.features["gif_search"] = true
        val flags = FeatureFlags(api, PreferencesFlagCache(context))
        // Before refresh, the flag the server holds has not yet been seen.
        assertFalse(flags.isOn(Registered.GIF_SEARCH))
        flags.refresh()
        assertTrue(flags.isOn(Registered.GIF_SEARCH))
        // The next start reads the cache, and a refresh that cannot reach the server keeps it.
        val next = FeatureFlags(TelemetryApi(ApiClient("http://127.0.0.1:9")), PreferencesFlagCache(context))
        next.refresh()
        // The cached flag survives a refresh that cannot reach the server, so live() still reports
        // it.
        assertEquals(setOf(Registered.GIF_SEARCH), next.live())
    }

    @Test fun aCrashIsKeptUntilSignOut() = runBlocking {
        member()
        AndroidKeyStoreStandIn.install()
        val store = CrashStore(context)
        var passedOn: Throwable? = null
        // The last lambda receives the crash after the handler has stored it, as passedOn shows.
        val handler = CrashCapture.handler(store, LogSink(), DeviceFacts.live(), { _, e -> passedOn = e })
        val crash = IllegalStateException("boom")
        handler.uncaughtException(Thread.currentThread(), crash)
        // The headline is the exception's class name followed by its message.
        assertEquals("java.lang.IllegalStateException: boom", store.read()!!.headline)
        assertEquals(crash, passedOn)
        val session = Session.live(context).apply { signIn("sam@example.test", "correct horse battery") }
        session.signOut()
        // Signing out clears the stored crash.
        assertNull(store.read())
    }

    @Test fun aFreshStartRetiresTheDeviceModel() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // A partial model file under noBackupFilesDir/device-vision, which retire must delete.
        val model = File(context.noBackupFilesDir, "device-vision").apply { mkdirs() }.resolve("part.bin").apply { writeText("x") }
        ModelDownloads.start(context, allowMetered = false)
        DeviceVision.retire(context)
        assertFalse(model.exists())
        // retire cancels the unique ModelDownloads.WORK job started above, and its one WorkInfo
        // reports CANCELLED.
        val job = WorkManager.getInstance(context).getWorkInfosForUniqueWork(ModelDownloads.WORK).get().single()
        assertEquals(WorkInfo.State.CANCELLED, job.state)
    }

    @Test fun aPictureIsReadOnThePhoneThenTheServerThenAsText() = runBlocking {
        assertEquals(NativeTier.TEXT_AND_LABELS, NativeReading.tier(context))
        val draft = PictureReading.ocrDraft("")
        // With true and a reader that throws, the result comes from the second lambda, and its
        // "household" tag gives HOUSEHOLD_MODEL.
        val server = PictureReading.read(true, { error("no model") }, { draft to "household" }, { "" })
        assertEquals(PictureReader.HOUSEHOLD_MODEL, server.reader)
        // When the server lambda throws, the text lambda's string becomes the draft text, under
        // the TEXT reader.
        val text = PictureReading.read(false, { draft }, { error("offline") }, { "Total 12.40" })
        assertEquals(PictureReader.TEXT to "Total 12.40", text.reader to text.draft!!.text)
        // Text that is only blank gives no draft.
        assertNull(PictureReading.read(false, { draft }, { error("offline") }, { " " }).draft)
    }
}
