package com.zalvazo.net

import kotlinx.serialization.Serializable

/** A feed link for a calendar. */
@Serializable
data class CalendarFeedLink(
  val id: String,
  val calendarId: String,
  val label: String? = null,
  /** The feed URL. */
  val url: String,
  val hint: String? = null,
  val createdAt: String,
) {
  /** The webcal form of [url]. */
  val webcal: String? get() = CalendarsApi.webcal(url)
}
