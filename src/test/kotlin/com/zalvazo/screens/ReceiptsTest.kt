package com.zalvazo.screens

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.Household
import com.zalvazo.net.NewReceipt
import com.zalvazo.net.NewReceiptItem
import com.zalvazo.net.PreferencesActiveHouseholdStore
import com.zalvazo.net.ReceiptsApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class ReceiptsTest {
    private val live = LiveHome()
    private val home = live.home.let { Household(it.id, it.name, it.role) }
    private val api = ReceiptsApi(live.client)
    private val store = PreferencesActiveHouseholdStore(androidx.test.core.app.ApplicationProvider.getApplicationContext())

    @After fun stop() = live.stop()

    @Test fun theListTotalsTheReceiptsAndOneOpensWithItsLines() = runBlocking {
        val receipts = ReceiptsViewModel(home, api, store)
        receipts.load()
        assertEquals(ReceiptsState.Empty, receipts.state.value)
        api.add(home.id, NewReceipt(merchant = "Corner shop", totalCents = 450, purchasedAt = "2026-03-01T10:00:00Z"))
        api.add(home.id, NewReceipt(merchant = " ", totalCents = 1250, items = listOf(NewReceiptItem("Milk", "2", 250))))
        receipts.load()
        val shown = receipts.state.value as ReceiptsState.Populated
        assertEquals("2 receipts, $17.00", ReceiptsViewModel.summaryLine(shown.summary, ReceiptsViewModel.summaryCurrency(shown.receipts)))
        val unnamed = shown.receipts.single { ReceiptsViewModel.titleOf(it) == "Somewhere unnamed" }
        val detail = ReceiptDetailViewModel(home, unnamed.id, api, store).apply { load() }
        assertEquals(listOf("Milk"), (detail.state.value as ReceiptDetailState.Populated).receipt.items?.map { it.description })
    }
}
