package com.zalvazo.screens

import com.zalvazo.net.AggregateEvent
import java.time.LocalDate

/**
 * One window of the calendar: the events between [start] and [end].
 */
data class CalendarWindow(
  val start: LocalDate,
  val end: LocalDate,
  val events: List<AggregateEvent>,
)
