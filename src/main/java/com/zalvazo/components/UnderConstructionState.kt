package com.zalvazo.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// ── Under construction ──────────────────────────────────────────────────────
// Holds the caption shown by UnderConstructionToast for controls that have
// nothing behind them on the server yet. One caption holds at a time, so a
// second call REPLACES the first instead of stacking. That call is
// `state.say()`.

/** Caption used when the caller passes no detail. */
private const val UNDER_CONSTRUCTION_DEFAULT =
  "This control is drawn from the design and has nothing behind it " +
    "on the server yet. Nothing changed."

/** One caption at a time. A second [say] replaces the first and restarts the
 *  clock; [Companion.DWELL_MS] elapsing clears it. */
@Stable
class UnderConstructionState {
  /** The visible caption, or null when the toast is down. */
  var message by mutableStateOf<String?>(null)
    /**
     * Only say and dismiss write this. Being Compose state, each change recomposes the toast.
     */
    private set

  /** Raise the caption. `detail == null` takes the default wording. */
  fun say(detail: String? = null) {
    // Assigning a string equal to the current one is no change, so the toast keeps its running
    // dwell rather than restarting it.
    message = detail ?: UNDER_CONSTRUCTION_DEFAULT
  }

  /** Put it down. The close button and the five-second dwell both land here. */
  fun dismiss() {
    message = null
  }

  companion object {
    /** How long a caption stays up, in milliseconds. */
    const val DWELL_MS: Long = 5_000
  }
}
