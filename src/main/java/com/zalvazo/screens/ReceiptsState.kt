package com.zalvazo.screens

import com.zalvazo.net.Receipt
import com.zalvazo.net.ReceiptSummary

/**
 * Where the Receipts screen is.
 */
sealed interface ReceiptsState {
    /** First load has not resolved. */
    data object Loading : ReceiptsState

    /** A working but empty ledger. */
    data object Empty : ReceiptsState

    /** The receipts route is missing on the server. */
    data object Unavailable : ReceiptsState

    /** The household's receipts and the server's summary of them. */
    data class Populated(
        val receipts: List<Receipt>,
        val summary: ReceiptSummary?,
    ) : ReceiptsState

    /**
     * Carries the sentence shown on screen, while its name stays "error" whatever the message
     * says.
     */
    data class Error(
        val message: String,
    ) : ReceiptsState

    /**
     * The stable token for this state, kept apart from any sentence shown on screen.
     */
    val name: String
        get() =
            when (this) {
                // Each state maps to one fixed token, so anything keyed on name is unaffected by
                // message or data.
                Loading -> "loading"
                Empty -> "empty"
                Unavailable -> "unavailable"
                is Populated -> "populated"
                is Error -> "error"
            }
}
