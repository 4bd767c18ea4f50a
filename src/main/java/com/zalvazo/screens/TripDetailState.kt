/*
 * Holds one trip detail's load state: still loading, populated with the fetched detail, or failed
 * with a message.
 */
package com.zalvazo.screens

import com.zalvazo.net.TripDetail

// The load state of one trip's detail.

sealed interface TripDetailState {
    data object Loading : TripDetailState
    data class Populated(val detail: TripDetail) : TripDetailState
    data class Error(val message: String) : TripDetailState

    /**
     * The when has no else branch, so any new case must add its own label here.
     */
    val name: String
        get() = when (this) {
            is Loading -> "loading"
            is Populated -> "populated"
            is Error -> "error"
        }
}
