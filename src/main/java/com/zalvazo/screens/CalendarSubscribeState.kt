/*
 * Models the calendar subscription screen as one of eight states, each with a fixed name string,
 * and only Linked, Naming and Created carry their own feed tokens.
 */
package com.zalvazo.screens

import com.zalvazo.net.CalendarFeedLink
import com.zalvazo.net.CalendarFeedToken

sealed interface CalendarSubscribeState {
  val name: String

  /**
   * This is the default for the four objects and for Error, so callers can read tokens in any
   * state without checking it first.
   */
  open val tokens: List<CalendarFeedToken> get() = kotlin.collections.emptyList()

  data object None : com.zalvazo.screens.CalendarSubscribeState {
    override val name: String get() = "none"
  }

  data object Loading : com.zalvazo.screens.CalendarSubscribeState {
    override val name: String get() = "loading"
  }

  data object Unavailable : com.zalvazo.screens.CalendarSubscribeState {
    override val name: String get() = "unavailable"
  }

  data object Refused : com.zalvazo.screens.CalendarSubscribeState {
    override val name: String get() = "refused"
  }

  data class Linked(
    override val tokens: List<CalendarFeedToken>,
  ) : com.zalvazo.screens.CalendarSubscribeState {
    override val name: String get() = "linked"
  }

  data class Naming(
    override val tokens: List<CalendarFeedToken>,
  ) : com.zalvazo.screens.CalendarSubscribeState {
    override val name: String get() = "naming"
  }

  /**
   * Created is the only state that pairs a CalendarFeedLink with the token list.
   */
  data class Created(
    val link: CalendarFeedLink,
    override val tokens: List<CalendarFeedToken>,
  ) : com.zalvazo.screens.CalendarSubscribeState {
    override val name: String get() = "created"
  }

  /**
   * Error keeps only the message, and its tokens fall back to the empty default.
   */
  data class Error(
    val message: String,
  ) : com.zalvazo.screens.CalendarSubscribeState {
    override val name: String get() = "error"
  }
}
