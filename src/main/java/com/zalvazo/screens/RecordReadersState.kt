package com.zalvazo.screens

import com.zalvazo.net.RecordGrantee

/**
 * The share-read control's state machine, modeled as a `sealed interface`.
 * [grantees] carries the grant list across the loaded lifecycle, so it stays
 * available while a save is in flight or after a save fails.
 */
sealed interface RecordReadersState {
  /** The loaded grantees; empty unless the state carries a list. */
  val grantees: List<RecordGrantee>
    get() = emptyList()

  val name: String

  /** The initial state, before the grant list has loaded. */
  data object Loading : RecordReadersState {
    /**
     * Loading has no list, so grantees reads as empty.
     */
    override val name = "loading"
  }

  /** The grantees, loaded and idle; the list may be empty. */
  data class Populated(override val grantees: List<RecordGrantee>) : RecordReadersState {
    override val name = "populated"
  }

  /** A save of the grant list is in flight. */
  data class Saving(override val grantees: List<RecordGrantee>) : RecordReadersState {
    /**
     * Carries the list being saved, so the control can keep showing it meanwhile.
     */
    override val name = "saving"
  }

  /**
   * The grant list failed to load, or a save did. [grantees] is empty unless
   * a list is carried over.
   */
  data class Error(
    val message: String,
    override val grantees: List<RecordGrantee> = emptyList(),
  ) : RecordReadersState {
    /**
     * Same name whether the load or a save failed; an empty carried list cannot be told apart from
     * none.
     */
    override val name = "error"
  }
}
