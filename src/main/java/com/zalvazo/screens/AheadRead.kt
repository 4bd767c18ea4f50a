package com.zalvazo.screens

import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.CalendarsApi
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The read that goes a year ahead from the start of today, kept per household: every calendar of
 * each home, read across the year. A calendar change made in a conversation ([eventsChanged])
 * leaves every kept read out until it is read again.
 */
class AheadRead {
    /** One household's year ahead of [from], asked for at [askedAt]. */
    data class Kept(
        val from: Instant,
        val events: List<AggregateEvent>,
        val askedAt: Instant,
    )

    private val _kept = MutableStateFlow<Map<String, Kept>>(emptyMap())
    val kept: StateFlow<Map<String, Kept>> = _kept.asStateFlow()

    /**
     * Reads the year ahead of [from] for each of [homes], one home at a time. A home that cannot be
     * read keeps what was kept for it; the rest hold until their new read lands.
     */
    suspend fun load(homes: List<AggregateHousehold>, from: Instant, api: CalendarsApi) {
        val until = from.atZone(ZoneId.systemDefault()).plusYears(1).toInstant()
        for (home in homes) {
            val asked = Instant.now()
            val events = AggregateViewModel.readWindow(listOf(home), from, until, api) ?: continue
            _kept.value = _kept.value + (home.id to Kept(from, events, asked))
        }
    }

    /** Drops every kept read. */
    fun forget() {
        _kept.value = emptyMap()
    }

    /**
     * The year-ahead events of [householdIds] from [from], in time order and once each; null unless
     * every one of them has a current read from [from]. Where [week] was asked for after a home's
     * read, its rows stand for that home inside the week.
     */
    fun events(householdIds: List<String>, from: Instant, week: AheadWeek?): List<AggregateEvent>? {
        if (householdIds.isEmpty()) return null
        val changed = changedAt
        val weekEnd = from.plus(Duration.ofDays(7))
        val events = mutableListOf<AggregateEvent>()
        for (id in householdIds) {
            val read = _kept.value[id]
            if (read == null || read.from != from || (changed != null && read.askedAt.isBefore(changed))) return null
            if (week != null && week.askedAt.isAfter(read.askedAt)) {
                events += read.events.filterNot { startsBefore(it, weekEnd) }
                events += week.rows.filter { it.householdId == id }
            } else {
                events += read.events
            }
        }
        return AggregateViewModel.oncePerEvent(
            events.sortedBy { AggregateViewModel.parseInstant(it.startsAt) ?: Instant.MAX },
        )
    }

    private fun startsBefore(event: AggregateEvent, end: Instant): Boolean =
        AggregateViewModel.parseInstant(event.startsAt)?.isBefore(end) ?: false

    companion object {
        /** When a conversation last changed a calendar; kept reads asked before it are out. */
        @Volatile
        private var changedAt: Instant? = null

        /** Whether a finished assistant step of [tool] can have changed a calendar. */
        fun touchesCalendar(tool: String): Boolean {
            val name = tool.lowercase(Locale.ROOT)
            return "calendar" in name || "event" in name
        }

        /** A calendar changed outside these reads. */
        fun eventsChanged() {
            changedAt = Instant.now()
        }
    }
}
