package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ChatApi
import com.zalvazo.net.Household
import com.zalvazo.net.Money
import com.zalvazo.net.Receipt
import com.zalvazo.net.ReceiptSummary
import com.zalvazo.net.ReceiptsApi
import com.zalvazo.net.householdErrorMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the Receipts screen for one household.
 *
 * Error text goes through [householdErrorMessage].
 */
class ReceiptsViewModel(
    val household: Household,
    private val api: ReceiptsApi,
    private val store: ActiveHouseholdStore,
) {
    private val _state = MutableStateFlow<ReceiptsState>(ReceiptsState.Loading)
    val state: StateFlow<ReceiptsState> = _state.asStateFlow()

    /**
     * Loads the household's receipts. Safe to call again. A missing route, as judged by
     * [ChatApi.routeIsMissing], shows as [ReceiptsState.Unavailable] rather than as an error.
     */
    suspend fun load() {
        // Reset first so a repeated call shows Loading instead of the previous list or error.
        _state.value = ReceiptsState.Loading
        _state.value =
            try {
                val page = api.receipts(household.id)
                // An empty page becomes Empty and its summary is dropped; only Populated keeps it.
                if (page.receipts.isEmpty()) {
                    ReceiptsState.Empty
                } else {
                    ReceiptsState.Populated(page.receipts, page.summary)
                }
            } catch (cancellation: CancellationException) {
                // Never swallowed into an on-screen message.
                throw cancellation
            } catch (routeMissing: Exception) {
                // Checked before building a message, so a missing route never reaches Error.
                if (ChatApi.routeIsMissing(routeMissing)) {
                    ReceiptsState.Unavailable
                } else {
                    ReceiptsState.Error(householdErrorMessage(routeMissing, store.rememberedAssistantName()))
                }
            }
    }

    companion object {
        /**
         * The words the totals line reads, or null when there is no summary or no receipts.
         */
        fun summaryLine(
            summary: ReceiptSummary?,
            currency: String,
        ): String? {
            // A count of zero or less gives null, matching the Empty state.
            if (summary == null || summary.count <= 0) return null
            // A null from Money.text leaves the amount blank.
            val total = Money.text(summary.totalCents, currency) ?: ""
            // Count 1 reads "1 receipt, …"; count 3 reads "3 receipts, …".
            return if (summary.count == 1) {
                "1 receipt, $total"
            } else {
                "${summary.count} receipts, $total"
            }
        }

        /**
         * The name a receipt is read under: its trimmed merchant, never an empty label.
         */
        fun titleOf(receipt: Receipt): String = receipt.merchant?.trim().orEmpty().ifEmpty { "Somewhere unnamed" }

        /**
         * The currency of the first receipt, or USD when there is none.
         */
        fun summaryCurrency(receipts: List<Receipt>): String = receipts.firstOrNull()?.currency ?: "USD"
    }
}
