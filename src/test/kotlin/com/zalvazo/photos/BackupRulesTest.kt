/*
 * Tests the rules that photo backup and reading rest on, against LiveHome's backend and its photo
 * store. The tests cover re-signing a refused multipart part, uploads of bytes already held or in
 * the trash, how the ledger stores and orders rows and what the reading queue takes from it, when
 * reading may run, listing albums below Android 10 through DeviceMedia, and a reading pass that
 * sends each reading once. Each instance has its own LiveHome, stopped after every test.
 */
package com.zalvazo.photos

import android.Manifest
import android.app.Application
import android.graphics.Color
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.PhotosApi
import com.zalvazo.net.declineMessage
import com.zalvazo.screens.LiveHome
import com.zalvazo.screens.storedCount
import com.zalvazo.stubs.photos
import com.zalvazo.vision.VisionDraft
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The rules backup and reading rest on: re-signing, held and declined copies, the ledger, the pass. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class BackupRulesTest {
    private val live = LiveHome()
    private val api = PhotosApi(live.client)
    private val store = live.backend.photos

    @After fun stop() = live.stop()

    @Test fun aRefusedPartIsReSignedAndTheUploadFinishes() = runBlocking {
        // With a 10-byte threshold and 8-byte parts, the 20 bytes go multipart in three parts: 8,
        // 8 and 4.
        store.multipartThreshold = 10
        store.partSize = 8
        val bytes = ByteArray(20) { it.toByte() }
        var puts = 0
        // Once the first part is in, the server's signing key changes, so the next part's URL is refused.
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request()).also { if (chain.request().method == "PUT" && ++puts == 1) SecureRandom().nextBytes(store.signingKey) }
        }.build()
        // The engine gets an API over the counting client.
        val report = BackupEngine(PhotosApi(live.client, http)).upload(bytes, "notes.bin", "application/octet-stream", live.home.id)
        val stored = report.outcome as BackupOutcome.Stored
        // The stored object holds exactly the 20 input bytes.
        assertArrayEquals(bytes, store.objects.getValue(store.assets.getValue(stored.assetId).objectKey).bytes)
        // Four PUTs: the first part, the refused second, the re-signed second, then the third.
        assertEquals(4, puts)
    }

    @Test fun heldBytesAreNotSentTwiceAndTrashedOnesAreDeclined() = runBlocking {
        val engine = BackupEngine(api)
        val bytes = "a receipt".toByteArray()
        val first = engine.upload(bytes, "receipt.txt", "text/plain", live.home.id).outcome as BackupOutcome.Stored
        // The same bytes under another name are found as already held under the first asset id, so
        // a match goes by content, not by name.
        assertEquals(BackupOutcome.AlreadyHeld(first.assetId), engine.upload(bytes, "again.txt", "text/plain", live.home.id).outcome)
        // Deleting from the library puts the asset in the trash, so the next upload of the same
        // bytes is declined.
        api.deleteFromLibrary(live.home.id, first.assetId)
        val declined = engine.upload(bytes, "again.txt", "text/plain", live.home.id).outcome as BackupOutcome.Declined
        assertEquals("This one is in the household trash. Restore it there rather than sending it again.", declineMessage(declined.reason))
    }

    @Test fun theLedgerKeepsOneRowPerPictureAndTheQueueTakesWhatIsStoredHere() {
        val ledger = AssetLedgerStore(ApplicationProvider.getApplicationContext())
        // The hash fills the content hash and two other fields; kindFor derives the kind from the
        // MIME type.
        fun row(hash: String, stored: StoredState, taken: Long, mime: String = "image/jpeg", here: Boolean = true) =
            LedgerEntry(hash, "home", hash, hash, kindFor(mime), mime, 10, taken, "asset-$hash", stored, null, here)
        ledger.record(row("a", StoredState.WAITING, 1))
        ledger.record(row("b", StoredState.STORED, 3))
        // Recording "a" again replaces its first row, so the ledger keeps five rows, not six.
        ledger.record(row("a", StoredState.ALREADY_HELD, 1))
        ledger.record(row("c", StoredState.STORED, 2, mime = "image/gif"))
        ledger.record(row("d", StoredState.STORED, 4, here = false))
        ledger.record(row("e", StoredState.FAILED, 5, mime = "video/mp4"))
        val rows = ledger.entries("home")
        // Rows come newest first by taken time: e 5, d 4, b 3, c 2, a 1.
        assertEquals(listOf("e", "d", "b", "c", "a"), rows.map { it.contentHash })
        // b, c, d and the already-held a count as stored. The failed e does not, giving 4.
        assertEquals(4, storedCount(rows))
        // The queue keeps b and a, newest first. The GIF c, d (not stored here) and the failed
        // video e are left out.
        assertEquals(listOf("b", "a"), PhotoReadingQueue.work(rows, emptySet()).map { it.contentHash })
        // Hashes in the second argument are skipped, so passing "b" leaves only "a".
        assertEquals(listOf("a"), PhotoReadingQueue.work(rows, setOf("b")).map { it.contentHash })
    }

    @Test fun readingWaitsForChargingOrWiFiWithHalfABattery() {
        fun may(charging: Boolean, unmetered: Boolean, battery: Double?, lowPower: Boolean = false) =
            PhotoReadingPolicy.mayWorkNow(PhoneConditions(charging, unmetered, battery, lowPower))
        // Charging is enough on its own, even with an unknown battery level.
        assertTrue(may(charging = true, unmetered = false, battery = null))
        // Low-power mode blocks reading even when charging on an unmetered network with a full
        // battery.
        assertFalse(may(charging = true, unmetered = true, battery = 1.0, lowPower = true))
        // On an unmetered network half a battery is enough, so 0.5 is allowed.
        assertTrue(may(charging = false, unmetered = true, battery = 0.5))
        // On an unmetered network without charging, an unknown battery level is refused.
        assertFalse(may(charging = false, unmetered = true, battery = null))
        // Neither charging nor unmetered is refused, even at 0.9.
        assertFalse(may(charging = false, unmetered = false, battery = 0.9))
    }

    @Test fun anAndroidBelowTenListsItsAlbumsAndTheirPictures() = runBlocking {
        DeviceMedia.install(DeviceMedia.Row(1, "Camera", "one.jpg", "image/jpeg", DeviceMedia.jpeg(Color.RED), 1_000))
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set to 28 by reflection, so DeviceMedia refuses RELATIVE_PATH and the library
        // must use folder buckets; finally restores the real value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            val library = MediaStoreLibrary(app)
            assertEquals(AlbumSource.Folder("Camera"), library.albums().single().source)
            assertEquals(listOf("one.jpg"), library.assets(listOf("Camera")).map { it.label })
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test fun theReadingPassSendsEachReadingOnce() = runBlocking {
        DeviceMedia.install(
            DeviceMedia.Row(1, "Camera", "one.jpg", "image/jpeg", DeviceMedia.jpeg(Color.RED), 1_000),
            DeviceMedia.Row(2, "Camera", "two.jpg", "image/jpeg", DeviceMedia.jpeg(Color.BLUE), 2_000),
        )
        val library = MediaStoreLibrary(ApplicationProvider.getApplicationContext())
        val engine = BackupEngine(api, library, "device-1")
        // Each asset is backed up and turned into a STORED ledger entry, as the ledger would hold
        // it.
        val entries = library.assets(listOf("Camera")).map { asset ->
            val stored = engine.backUp(asset, live.home.id)
            val id = (stored.outcome as BackupOutcome.Stored).assetId
            LedgerEntry(stored.contentHash!!, live.home.id, asset.id, asset.label, asset.kind, asset.mimeType, asset.byteSize, asset.capturedAt, id, StoredState.STORED)
        }
        // The server has already read the second one.
        store.assets.getValue(entries[1].assetId!!).understood("server_model")
        val memory = PhotoReadingStore(ApplicationProvider.getApplicationContext())
        // The vision lambda always answers the same draft, so any reading done on this device
        // comes from it.
        val reader = PhotoReader(api, memory, true, { library.bytes(it) }, { VisionDraft("photo", "A red square") }, { emptyList() })
        val outcomes = reader.pass(entries, "device-1", live.home.id)
        // The first picture is read on the device; the second is skipped because the server
        // already read it.
        assertEquals(listOf(PhotoReader.Outcome.READ_ON_DEVICE, PhotoReader.Outcome.ALREADY_UNDERSTOOD), entries.map { outcomes[it.contentHash] })
        // The first asset is now marked read by the device model, so the on-device reading reached
        // the server.
        assertEquals("device_model", store.assets.getValue(entries[0].assetId!!).understoodBy)
        // The pass also records on the server that device-1 reads photos.
        assertEquals(true, store.readsPhotos["device-1"])
        // PhotoReadingStore remembers what the first pass did, so a second pass over the same
        // entries returns no outcomes.
        assertTrue(reader.pass(entries, "device-1", live.home.id).isEmpty())
    }
}
