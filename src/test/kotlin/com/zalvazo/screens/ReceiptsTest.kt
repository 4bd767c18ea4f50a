/*
 * Checks the receipts list, detail and photo view-models against LiveHome's backend through
 * ReceiptsApi, with no UI involved. The test loads an empty list, adds two receipts through the
 * API and reloads. It then follows the unnamed receipt into its detail and its photo. The stored
 * helper places an image asset and its browse copy straight into the backend's photo maps, so a
 * receipt can point at it.
 */
package com.zalvazo.screens

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.Household
import com.zalvazo.net.NewReceipt
import com.zalvazo.net.NewReceiptItem
import com.zalvazo.net.PhotosApi
import com.zalvazo.net.PreferencesActiveHouseholdStore
import com.zalvazo.net.ReceiptsApi
import com.zalvazo.stubs.StoredAsset
import com.zalvazo.stubs.StoredObject
import com.zalvazo.stubs.UploadSession
import com.zalvazo.stubs.obj
import com.zalvazo.stubs.photos
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class ReceiptsTest {
    private val live = LiveHome()
    /**
     * Builds the client-side Household from LiveHome's home fields.
     */
    private val home = live.home.let { Household(it.id, it.name, it.role) }
    private val api = ReceiptsApi(live.client)
    private val store = PreferencesActiveHouseholdStore(androidx.test.core.app.ApplicationProvider.getApplicationContext())

    @After fun stop() = live.stop()

    @Test fun theListTotalsTheReceiptsAndOneOpensWithItsLines() = runBlocking {
        val receipts = ReceiptsViewModel(home, api, store)
        receipts.load()
        // Before any receipt exists, the list reports Empty rather than a populated list with no
        // rows.
        assertEquals(ReceiptsState.Empty, receipts.state.value)
        api.add(home.id, NewReceipt(merchant = "Corner shop", totalCents = 450, purchasedAt = "2026-03-01T10:00:00Z"))
        val photo = "a photographed receipt".toByteArray()
        // The merchant is a single space, which must make the title fall back to "Somewhere
        // unnamed" below; this receipt also carries the photo and one item line.
        api.add(home.id, NewReceipt(merchant = " ", totalCents = 1250, assetId = stored(photo), items = listOf(NewReceiptItem("Milk", "2", 250))))
        receipts.load()
        val shown = receipts.state.value as ReceiptsState.Populated
        // Totals are in cents: 450 + 1250 = 1700, which the summary line shows as $17.00 for 2
        // receipts.
        assertEquals("2 receipts, $17.00", ReceiptsViewModel.summaryLine(shown.summary, ReceiptsViewModel.summaryCurrency(shown.receipts)))
        val unnamed = shown.receipts.single { ReceiptsViewModel.titleOf(it) == "Somewhere unnamed" }
        val detail = ReceiptDetailViewModel(home, unnamed.id, api, store).apply { load() }
        val receipt = (detail.state.value as ReceiptDetailState.Populated).receipt
        assertEquals(listOf("Milk"), receipt.items?.map { it.description })
        val picture = ReceiptPhotoViewModel(PhotosApi(live.client), home.id, receipt.assetId).apply { load() }
        // The photo view-model must return exactly the bytes stored() placed under the browse key.
        assertArrayEquals(photo, (picture.state.value as ReceiptPhotoState.Shown).bytes)
    }

    /** An image the household already holds, with its browse copy, as the photo routes keep one. */
    private fun stored(bytes: ByteArray): String {
        // single() requires the household to hold exactly one person, who is recorded as the
        // asset's owner.
        val person = live.backend.households.getValue(home.id).people.values.single().id
        val submission = obj("content_hash" to "0".repeat(64), "kind" to "image", "mime_type" to "image/jpeg")
        val asset = StoredAsset(live.backend.newId(), UploadSession("s", home.id, "a", submission, "original", 1, null, "browse"), live.backend.now(), person)
        // Only the browse key gets an object in the backend, so showing the photo depends on
        // reading this copy.
        asset.browseKey = "receipt-browse"
        live.backend.photos.objects["receipt-browse"] = StoredObject(bytes, "image/jpeg")
        live.backend.photos.assets[asset.id] = asset
        return asset.id
    }
}
