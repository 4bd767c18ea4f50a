/*
 * Models the person details screen as one of six states; all but Error are singletons, and Error
 * carries a message.
 */
package com.zalvazo.screens

sealed interface PersonDetailsState {
    /**
     * A lowercase label fixed per state.
     */
    val name: String

    data object Idle : PersonDetailsState { override val name = "idle"; override fun toString() = "Idle" }
    data object Loading : PersonDetailsState { override val name = "loading"; override fun toString() = "Loading" }
    data object Unavailable : PersonDetailsState { override val name = "unavailable"; override fun toString() = "Unavailable" }
    data object Saved : PersonDetailsState { override val name = "saved"; override fun toString() = "Saved" }
    /**
     * Keeps the generated toString, which includes the message.
     */
    data class Error(val message: String) : PersonDetailsState { override val name = "error" }
    data object Submitting : PersonDetailsState { override val name = "submitting"; override fun toString() = "Submitting" }
}
