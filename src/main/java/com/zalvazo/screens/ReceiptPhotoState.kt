package com.zalvazo.screens

/**
 * The receipt photo's observable state, discriminated on `name` like the other states.
 */
sealed interface ReceiptPhotoState {
  /**
   * Each case returns one fixed lowercase string to discriminate on.
   */
  val name: String

  data object Loading : ReceiptPhotoState {
    override val name: String get() = "loading"
  }

  /** A photo is on the record and came back — the success path, and the only one that shows one. */
  class Shown(val bytes: ByteArray) : ReceiptPhotoState {
    override val name: String get() = "shown"
  }

  /** Access to this receipt's photo was refused. */
  data object Refused : ReceiptPhotoState {
    override val name: String get() = "refused"
  }

  /** No photo on the record. */
  data object Absent : ReceiptPhotoState {
    override val name: String get() = "absent"
  }

  /** The photo could not be loaded. */
  data object Error : ReceiptPhotoState {
    override val name: String get() = "error"
  }
}
