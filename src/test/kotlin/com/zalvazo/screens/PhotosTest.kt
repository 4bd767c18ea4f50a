/*
 * Drives the photo album screens through Compose UI tests under Robolectric, with LiveHome
 * supplying the backend and the client. Before each test, device() installs
 * AndroidKeyStoreStandIn, a test WorkManager and exactly one JPEG row in DeviceMedia, so the album
 * always starts with a single picture waiting to go up. backUp hosts HomeAlbum in a bare
 * ComponentActivity and fills the photos field. backUpNow then presses the strip's button and
 * returns the one asset id the backend stored; the viewer, delete and settings tests use that id
 * to find the tile. The sign-up test instead starts from MainActivity and reaches the album
 * through the assistant's Photos card.
 */
package com.zalvazo.screens

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalvazo.MainActivity
import com.zalvazo.photos.AlbumChoiceStore
import com.zalvazo.photos.AssetLedgerStore
import com.zalvazo.photos.BackupEngine
import com.zalvazo.photos.DeviceMedia
import com.zalvazo.photos.StoredState
import com.zalvazo.photos.photosModel
import com.zalvazo.stubs.AndroidKeyStoreStandIn
import com.zalvazo.stubs.Invitation
import com.zalvazo.stubs.photos
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The album, the viewer, the photo's removal and backup, on the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest {
    /**
     * This rule sets no content of its own; each test launches an activity, and the rule finds
     * whatever Compose content that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Stopped after every test in stop(); the assertions read the photos maps of its backend.
     */
    private val live = LiveHome()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These same bytes are installed as the device row and later compared byte for byte with the
     * uploaded object, the shared file and the content hash.
     */
    private val picture = DeviceMedia.jpeg(Color.RED)
    /**
     * Assigned only inside backUp's setContent, so it exists only in tests that call backUp; the
     * settings test reads it.
     */
    private lateinit var photos: PhotosViewModel

    /**
     * Runs before each test so every launch sees the same device, with one image row in the Camera
     * folder; the "1 waiting to go up" text in backUpNow depends on that single row.
     */
    @Before fun device() {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        DeviceMedia.install(DeviceMedia.Row(7, "Camera", "IMG_0007.jpg", "image/jpeg", picture, 1_700_000_000_000))
    }

    @After fun stop() = live.stop()

    /**
     * Polls for up to 20 seconds until at least one node matches, because scans, uploads and
     * network calls finish asynchronously; waitUntil throws if the time runs out.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Backs the device's picture up from the album's strip and waits for its tile. */
    private fun backUpNow(): String {
        // Waiting for this count means the album has scanned the device before the button is
        // pressed.
        waitFor(hasText("1 waiting to go up"))
        compose.onNodeWithText("Back up now").performClick()
        // The backend's assets map fills once the upload lands. single() on the next line fails if
        // more than one asset was stored, so a duplicate upload of the one row fails the test.
        compose.waitUntil(20_000) { live.backend.photos.assets.isNotEmpty() }
        val id = live.backend.photos.assets.keys.single()
        // The tile's tag embeds the server's asset id, so the album must have refreshed from the
        // backend before this returns.
        waitFor(hasTestTag("album.tile.$id"))
        return id
    }

    /** The home's album as the owner sees it, with the device's picture backed up. */
    private fun backUp(): String {
        // onActivity runs the block on the activity's main thread; the empty compose rule attaches
        // to the content set there.
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent {
                val scope = rememberCoroutineScope()
                // remember keeps one view-model across recompositions, built on the composition's
                // own coroutine scope.
                photos = remember { live.photosModel(scope) }
                HomeAlbum(live.client, photos, live.home.asHousehold(), "Bobby")
            }
        }
        return backUpNow()
    }

    /**
     * Finds the editable field whose content description contains the label, so a longer
     * description that starts with it still matches; scrolling first reaches fields below the
     * fold.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasContentDescription(label, substring = true)).performScrollTo().performTextInput(text)

    // A phone-sized screen, as StartTest signs up on.
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @Test fun aNewMemberBacksUpFromTheAssistantsPhotosCard() {
        val now = live.backend.now()
        // Seeds the invitation straight into the household's invites map under key "i", valid from
        // the backend's now for 3,600 seconds (one hour); the code typed below must match its
        // second argument.
        live.backend.households.getValue(live.home.id).invites["i"] = Invitation("i", "WELCOME1", "member", now, now.plusSeconds(3_600))
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasText("Create an account"))
            compose.onNodeWithText("Create an account").performClick()
            type("Your name", "Alex")
            type("Email", "alex@example.test")
            type("Password", "correct horse battery")
            type("Invitation code", "WELCOME1")
            compose.onNodeWithText("Create account").performScrollTo().performClick()
            waitFor(hasText("Introduce yourself"))
            compose.onNodeWithText("Bobby").performClick()
            // The substring match finds the card whatever follows "Photos,".
            waitFor(hasContentDescription("Photos,", substring = true))
            compose.onNode(hasContentDescription("Photos,", substring = true)).performScrollTo().performClick()
            // A new account holds its personal space beside the home it joined.
            waitFor(hasText("Which home?"))
            compose.onNodeWithText(live.home.name).performClick()
            // Reuses backUpNow once the album is open, so this flow checks the same single stored
            // asset as the other tests.
            val stored = live.backend.photos.assets.getValue(backUpNow())
            // The stored hash must be the SHA-256 hex of the exact device bytes, and the stored
            // object must hold those bytes unchanged.
            assertEquals(BackupEngine.sha256Hex(picture), stored.contentHash)
            assertArrayEquals(picture, live.backend.photos.objects.getValue(stored.objectKey).bytes)
            assertNotNull("the browse copy went up with it", stored.browseKey)
            waitFor(hasText("1 backed up from this phone"))
            // The phone's own ledger for this home must hold exactly one entry marked STORED,
            // agreeing with the server.
            assertEquals(StoredState.STORED, AssetLedgerStore(context).entries(live.home.id).single().stored)
            // The reading pass that follows the run reports that this phone does not read photos itself.
            compose.waitUntil(20_000) { live.backend.photos.readsPhotos[stored.deviceId] == false }
        }
    }

    @Test fun viewerShowsDetailsAndSharesTheOriginal() {
        compose.onNode(hasTestTag("album.tile.${backUp()}")).performClick()
        waitFor(hasTestTag("album.viewer"))
        compose.onNodeWithText("1 of 1").assertExists()
        compose.onNodeWithContentDescription("Details").performClick()
        compose.onNodeWithText("Backed up by Sam").assertExists()
        compose.onNodeWithContentDescription("Share").performClick()
        // The share starts an activity that Robolectric records; the outer intent carries the real
        // send intent in EXTRA_INTENT, which is unwrapped next.
        compose.waitUntil(20_000) { shadowOf(context).peekNextStartedActivity() != null }
        val send = shadowOf(context).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/jpeg", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Reading the shared URI back must return the original bytes, not some other copy.
        assertArrayEquals(picture, context.contentResolver.openInputStream(uri)!!.readBytes())
    }

    @Test fun deletingFromTheLibraryNeedsTheTypedWord() {
        val id = backUp()
        compose.onNode(hasTestTag("album.tile.$id")).performClick()
        compose.onNodeWithContentDescription("Details").performClick()
        compose.onNodeWithText("Delete, or remove from this phone").performClick()
        waitFor(hasText("Delete from the library"))
        compose.onNodeWithText("Delete from the library").performScrollTo().performClick()
        compose.onNodeWithText("Yes, delete it for everyone").performScrollTo().performClick()
        // Limited to the clickable node inside the dialog, because the same text was just clicked
        // outside it to open the dialog and would otherwise match too.
        val confirm = compose.onNode(hasText("Yes, delete it for everyone") and hasClickAction() and hasAnyAncestor(isDialog()))
        compose.onNode(hasSetTextAction()).performTextInput("Delete")
        // "Delete" with a capital letter leaves the button disabled; after clearing the field, the
        // lower-case word enables it, so the check is case-sensitive.
        confirm.assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("delete")
        confirm.performClick()
        waitFor(hasTestTag("album.empty"))
        // The asset stays in the backend's map with trashedAt set, so this delete moves it to the
        // trash rather than erasing the record.
        assertNotNull(live.backend.photos.assets.getValue(id).trashedAt)
    }

    @Test fun backupSettingsLeaveAFolderOutAndVideosOut() {
        backUp()
        compose.onNodeWithText("Backup settings").performClick()
        waitFor(hasTestTag("backupSettings.ready"))
        compose.onNodeWithText("Videos").performScrollTo().performClick()
        // The toggle applies asynchronously, so the test waits for the view-model's includeVideo
        // to turn false.
        compose.waitUntil(20_000) { !photos.includeVideo.value }
        compose.onNodeWithText("Folders Bobby backs up").performScrollTo().performClick()
        compose.onNodeWithText("Camera").performScrollTo().performClick()
        // Unticking Camera, the only folder, must leave the stored choice as an empty set, and
        // chosenAlbums must no longer list it.
        compose.waitUntil(20_000) { AlbumChoiceStore(context).chosenAlbumIds() == emptySet<String>() }
        assertFalse(photos.chosenAlbums().any { it.name == "Camera" })
    }
}
