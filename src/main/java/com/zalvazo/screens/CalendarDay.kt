package com.zalvazo.screens

import com.zalvazo.net.AggregateEvent
import java.time.LocalDate

/**
 * One cell of the month grid or the week strip: its date, whether it lies in the month on
 * screen, whether it is today, whether every home in view has been read across it, and its
 * events.
 */
data class CalendarDay(
    val date: LocalDate,
    val isInCurrentMonth: Boolean,
    val isToday: Boolean,
    val isRead: Boolean,
    val events: List<AggregateEvent>,
)
