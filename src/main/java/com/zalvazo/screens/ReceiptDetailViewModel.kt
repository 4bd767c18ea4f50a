package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.ReceiptsApi
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds one receipt of [household] and exposes it as [state].
 */
class ReceiptDetailViewModel(
  val household: Household,
  val receiptId: String,
  private val api: ReceiptsApi,
  private val store: ActiveHouseholdStore,
) {
  private val _state = MutableStateFlow<ReceiptDetailState>(ReceiptDetailState.Loading)
  val state: StateFlow<ReceiptDetailState> = _state.asStateFlow()

  /** Loads the receipt, or the error message for why it could not be loaded. */
  suspend fun load() {
    // Reset first, so a retry after an Error shows Loading again instead of the old message.
    _state.value = ReceiptDetailState.Loading
    _state.value = try {
      ReceiptDetailState.Populated(api.receipt(household.id, receiptId))
    } catch (e: CancellationException) {
      // Rethrown before the catch-all, so cancelling the caller still stops it rather than
      // becoming an Error state.
      throw e
    } catch (e: Exception) {
      ReceiptDetailState.Error(householdErrorMessage(e, assistant = store.rememberedAssistantName()))
    }
  }
}
