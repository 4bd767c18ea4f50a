package com.zalvazo.screens

import com.zalvazo.net.Receipt

/**
 * Where one receipt's detail is.
 */
sealed interface ReceiptDetailState {
    /** The receipt has not come back yet. */
    data object Loading : ReceiptDetailState

    /** The receipt in full. */
    data class Populated(val receipt: Receipt) : ReceiptDetailState

    /** The sentence shown when the receipt could not be read. */
    data class Error(val message: String) : ReceiptDetailState
}
