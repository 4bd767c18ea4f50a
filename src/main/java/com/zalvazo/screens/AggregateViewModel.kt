package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Aggregate
import com.zalvazo.net.AggregateApi
import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.AggregateList
import com.zalvazo.net.AggregateThread
import com.zalvazo.net.ApiError
import com.zalvazo.net.CalendarsApi
import com.zalvazo.net.ChatApi
import com.zalvazo.net.householdErrorMessage

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AggregateViewModel(
    private val api: AggregateApi,
    val store: ActiveHouseholdStore,
    val scope: HouseholdScope,
    val directory: HouseholdDirectory,
    /** The read that goes a year ahead, whether you are combined or looking at one. */
    val aheadRead: AheadRead = AheadRead(),
) {
    /** When the last aggregate read was asked for, and when it landed. */
    private var weekRead: Pair<Instant, Instant>? = null

    private val _phase = MutableStateFlow<AggregatePhase>(AggregatePhase.Loading)
    val phase: StateFlow<AggregatePhase> = _phase.asStateFlow()

    private val _everything = MutableStateFlow(Aggregate())
    val everything: StateFlow<Aggregate> = _everything.asStateFlow()

    private val _selectedDay = MutableStateFlow(LocalDate.now())
    val selectedDay: StateFlow<LocalDate> = _selectedDay.asStateFlow()

    /** The month the calendar shows. */
    private val _monthAnchor = MutableStateFlow(LocalDate.now())
    val monthAnchor: StateFlow<LocalDate> = _monthAnchor.asStateFlow()

    /** A short message for the screen to show. */
    private val _note = MutableStateFlow("")
    val note: StateFlow<String> = _note.asStateFlow()

    /** What we have read of the whole calendar, by scope and month. */
    private val _windows = MutableStateFlow<Map<String, CalendarWindow>>(emptyMap())
    val windows: StateFlow<Map<String, CalendarWindow>> = _windows.asStateFlow()

    /** The months we are reading right now — we hold the last reading while the next arrives. */
    private val _windowsLoading = MutableStateFlow<Set<String>>(emptySet())
    val windowsLoading: StateFlow<Set<String>> = _windowsLoading.asStateFlow()

    /** Which reading owns each month in flight — a newer read takes the month over. */
    private val windowReads = mutableMapOf<String, Int>()
    private var windowReadCount = 0

    /** What the year-ahead read has kept. */
    val soonReads: StateFlow<Map<String, AheadRead.Kept>> = aheadRead.kept

    /** Bumped after every load, however it ends. */
    private val _generation = MutableStateFlow(0)
    val generation: StateFlow<Int> = _generation.asStateFlow()

    val ask = BobbyAsk(ChatApi(api.client)) { store.rememberedAssistantName() }

    /** Every home you have access to. */
    fun homes(): List<AggregateHousehold> = _everything.value.households

    /** The homes the scope has on. */
    fun homesInScope(): List<AggregateHousehold> =
        homes().filter { it.id in scope }

    /** There is at least one home, and every home is on. */
    fun isAllHomes(): Boolean =
        homes().isNotEmpty() && homesInScope().size == homes().size

    /** More than one home on. */
    fun isCombined(): Boolean = homesInScope().size > 1

    /** The one home in scope, for features that need a single household. */
    fun soleHome(): AggregateHousehold? = homesInScope().singleOrNull()

    suspend fun load() {
        // Back through Loading, and drop every window read for the scope we had.
        _phase.value = AggregatePhase.Loading
        // A window is keyed by scope, so one read for the old scope would be the wrong answer once
        // the scope changes. Clearing windowReads also strands any month read still in flight: it
        // finds no owner and drops its result.
        _windows.value = emptyMap()
        windowReads.clear()
        _windowsLoading.value = emptySet()
        try {
            // Names the banners and timestamps resolve against before we read them.
            directory.reload()

            // The directory still reloads first, so names resolve even on the no-scope screen.
            if (scope.isNone) {
                _phase.value = AggregatePhase.NoScope
                return
            }

            // Before the read, so the row says how stale the week actually is.
            val asked = Instant.now()
            // weekRead is set before the empty checks below, so week() has a timestamp even when
            // the phase ends as Empty or NoScope.
            val aggregate = api.everything()
            _everything.value = aggregate
            // The read settles when it lands, not when the list stops changing.
            weekRead = asked to Instant.now()
            // Empty means the account has no homes at all. NoScope means homes exist but none is
            // switched on.
            if (aggregate.households.isEmpty()) {
                _phase.value = AggregatePhase.Empty
                return
            }
            if (homesInScope().isEmpty()) {
                _phase.value = AggregatePhase.NoScope
                return
            }
            _phase.value = AggregatePhase.Populated
        } catch (error: Exception) {
            // Cancellation has to pass through untouched so the coroutine actually stops. Any
            // other failure becomes an Error phase carrying a readable message.
            if (error is CancellationException) throw error
            _phase.value = AggregatePhase.Error(
                householdErrorMessage(error, store.rememberedAssistantName()),
            )
        } finally {
            // Read, failed or cancelled — the screens waiting on this have landed.
            _generation.value++
        }
    }

    /** Events in scope, in time order. */
    fun eventsInScope(): List<AggregateEvent> =
        oncePerEvent(
            _everything.value.events
                .filter { it.householdId in scope }
                .sortedBy { it.startsAt },
        )

    /** Lists in scope, grouped by the home that shares them. */
    fun listsByHome(): List<Pair<AggregateHousehold, List<AggregateList>>> {
        val lists = oncePerList(_everything.value.lists)
        return homesInScope().mapNotNull { household ->
            val mine = lists.filter { it.householdId == household.id }
            if (mine.isEmpty()) null else household to mine
        }
    }

    /** Lists in scope, in one listing. */
    fun listsInScope(): List<AggregateList> =
        oncePerList(
            _everything.value.lists
                .filter { it.householdId in scope },
        )

    /** Threads in scope. */
    fun threadsInScope(): List<AggregateThread> =
        _everything.value.threads.filter { it.householdId in scope }

    /** Unread across everything in scope. */
    fun unreadInScope(): Int = threadsInScope().sumOf { it.unread }

    /** Open items across everything in scope. */
    fun openItemCount(): Int = listsInScope().sumOf { it.openItems }

    /** The end (exclusive) of the week the aggregate reads: seven days from today. */
    fun horizonEnd(): LocalDate = LocalDate.now().plusDays(7)

    /** Inside the read. */
    fun isInsideHorizon(day: LocalDate): Boolean =
        !day.isBefore(LocalDate.now()) && day.isBefore(horizonEnd())

    /** We have read every home there is across this day. */
    fun isRead(day: LocalDate): Boolean = window(day) != null || isInsideHorizon(day)

    /** We have read that calendar window — the dots are real, not unread. */
    fun isMonthRead(day: LocalDate): Boolean = windowKey(day) in _windows.value

    /** We are reading that window now; it holds the last one until the next lands. */
    fun isMonthLoading(day: LocalDate): Boolean = windowKey(day) in _windowsLoading.value

    /** Events on a day — the window we have read for it, else this week's. */
    fun eventsOn(day: LocalDate): List<AggregateEvent> =
        (window(day)?.events ?: eventsInScope()).filter { event -> parseDate(event.startsAt) == day }

    /**
     * Ids are sorted so the same set of homes gives the same key whatever order they arrive in. An
     * empty scope gives an empty key.
     */
    private fun scopeKey(): String = homesInScope().map { it.id }.sorted().joinToString(",")

    private fun windowKey(day: LocalDate): String = scopeKey() + "|" + day.year + "-" + day.monthValue

    /**
     * Each window spans 42 days, so it spills into the months either side and a day can fall
     * inside two windows. The first match in map order wins. The prefix ties the match to the
     * current scope.
     */
    private fun window(day: LocalDate): CalendarWindow? {
        val prefix = scopeKey() + "|"
        return _windows.value.entries.firstOrNull { (key, window) ->
            key.startsWith(prefix) && !day.isBefore(window.start) && day.isBefore(window.end)
        }?.value
    }

    /** The key the calendar reads again on: the generation, the scope, and the anchored and selected months. */
    fun calendarReadKey(): String {
        // Any change in generation, scope, anchored month or selected month yields a different
        // key, which prompts the calendar to read again.
        val month = _monthAnchor.value
        val selected = _selectedDay.value
        return _generation.value.toString() + "|" + scopeKey() + "|" + month.year + "-" + month.monthValue + "|" +
            selected.year + "-" + selected.monthValue
    }

    /** Reads the whole month behind [day]. The month on screen holds until it lands. */
    suspend fun loadMonth(day: LocalDate) {
        val key = windowKey(day)
        val homes = homesInScope()
        // Only a finished window short-circuits. A month that is merely loading is read again, and
        // the newer read takes ownership of it.
        if (homes.isEmpty() || key in _windows.value) return
        val gridStart = AggregateViewModel.gridStart(day.withDayOfMonth(1))
        // Six rows, because six is the most a month can ever need — whatever day it starts on.
        val gridEnd = gridStart.plusDays(42)
        val zone = ZoneId.systemDefault()
        // The counter only ever grows, so every read gets its own token, and any earlier read for
        // the same key stops matching.
        val read = ++windowReadCount
        windowReads[key] = read
        _windowsLoading.value = _windowsLoading.value + key
        try {
            // The bounds are local midnights in the device zone, so the grid's first and last days
            // are covered whole.
            val asked = gridStart.atStartOfDay(zone).toInstant()
            val until = gridEnd.atStartOfDay(zone).toInstant()
            // A null result leaves the month unread. The finally block still clears its loading
            // flag.
            val events = AggregateViewModel.readWindow(homes, asked, until, api.calendars) ?: return
            // A newer read of this month has taken it over. Ours is stale.
            if (windowReads[key] != read) return
            _windows.value = _windows.value + (key to CalendarWindow(gridStart, gridEnd, events))
        } finally {
            // Only the read that owns the month closes it — one still in flight
            // keeps it honest, however this one ends.
            if (windowReads[key] == read) {
                windowReads.remove(key)
                _windowsLoading.value = _windowsLoading.value - key
            }
        }
    }

    /** Reads the year ahead for what is visible. The list keeps its shape until it lands. */
    suspend fun loadAhead() {
        aheadRead.load(homesInScope(), midnight(), api.calendars)
    }

    /** The household behind us just changed. What we read of it is no longer true. */
    suspend fun afterWrite() {
        // The year-ahead read is dropped before reloading, so soon() cannot serve events from
        // before the write.
        aheadRead.forget()
        load()
    }

    /** The year-ahead read's events for the homes in scope, from the start of today. */
    fun soon(): List<AggregateEvent>? = aheadRead.events(homesInScope().map { it.id }, midnight(), week())

    /** The aggregate's own week of events in scope, with when it was asked for and when it landed. */
    fun week(): AheadWeek? {
        // This is null until a load has reached the aggregate read. soon() then has no week to
        // merge.
        val read = weekRead ?: return null
        val (asked, landed) = read
        val events = _everything.value.events.filter { it.householdId in scope }
        return AheadWeek(events, asked, landed)
    }

    /**
     * What comes next, read from the year we have gone and fetched.
     *
     * The first event that starts between now and a year from now. [CalendarAhead.None]
     * means there is none in that year; null means there is no year-ahead read to ask.
     */
    fun ahead(): CalendarAhead? {
        val year = soon() ?: return null
        val asked = Instant.now()
        // The year is added in the device zone, so a daylight-saving shift does not move the end
        // by an hour.
        val until = asked.atZone(ZoneId.systemDefault()).plusYears(1).toInstant()
        val next = year.firstOrNull { event ->
            val starts = AggregateViewModel.parseInstant(event.startsAt)
            starts != null && !starts.isBefore(asked) && starts.isBefore(until)
        }
        return if (next != null) CalendarAhead.Next(next) else CalendarAhead.None
    }

    /** The start of today, in this device's zone. */
    private fun midnight(): Instant {
        val zone = ZoneId.systemDefault()
        return LocalDate.now(zone).atStartOfDay(zone).toInstant()
    }

    /** What the lookahead holds — otherwise the week is all there is. */
    private fun upcomingSource(): List<AggregateEvent> = soon() ?: eventsInScope()

    /** Whether that source goes past a week. Only the lookahead does. */
    fun upcomingReachesPastWeek(): Boolean = soon() != null

    /** The grid for the anchored month — always six rows, so the card never jumps. */
    fun monthGrid(): List<CalendarDay> {
        val anchor = _monthAnchor.value
        val gridStart = gridStart(anchor.withDayOfMonth(1))
        val today = LocalDate.now()
        // 42 cells make six rows of seven, starting on a Sunday. For example, a 31-day month that
        // begins on a Saturday needs all six rows.
        return (0 until 42).map { offset ->
            val date = gridStart.plusDays(offset.toLong())
            CalendarDay(
                date,
                date.month == anchor.month && date.year == anchor.year,
                date == today,
                isRead(date),
                eventsOn(date),
            )
        }
    }

    /**
     * A week that is always there to drop into.
     *
     * Anchored to the selected day, never to today — otherwise paging in the
     * month and choosing its first day would throw the week back to today.
     */
    fun weekStrip(): List<CalendarDay> {
        // The week runs Sunday to Saturday around the selected day. Every cell is marked as in the
        // current month, so none is dimmed.
        val weekStart = _selectedDay.value.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
        val today = LocalDate.now()
        return (0 until 7).map { offset ->
            val date = weekStart.plusDays(offset.toLong())
            CalendarDay(
                date,
                true,
                date == today,
                isRead(date),
                eventsOn(date),
            )
        }
    }

    fun stepMonth(delta: Long) {
        _monthAnchor.value = _monthAnchor.value.plusMonths(delta)
    }

    /** Steps the selection by [delta] days. */
    fun stepDay(delta: Long) {
        _selectedDay.value = _selectedDay.value.plusDays(delta)
    }

    fun selectDay(date: LocalDate) {
        _selectedDay.value = date
        // The anchor moves only when the chosen day lies in another month. Picking a day in the
        // month on screen leaves the page where it is.
        if (date.month != _monthAnchor.value.month || date.year != _monthAnchor.value.year) {
            _monthAnchor.value = date
        }
    }

    fun goToToday() {
        _selectedDay.value = LocalDate.now()
        _monthAnchor.value = LocalDate.now()
    }

    /** Drops into the context of one home. */
    fun switchInto(householdId: String) {
        // The home is remembered before the scope narrows to it, so anything reacting to the scope
        // already sees it as the active household.
        store.remember(householdId)
        scope.only(householdId)
        _note.value = ""
    }

    fun clearNote() {
        _note.value = ""
    }

    fun setNote(message: String) {
        _note.value = message
    }

    /** What is coming up. The lookahead's events when it has them, else this week's. */
    fun upcoming(): List<NextUpItem> =
        AggregateViewModel.nextUp(upcomingSource(), Instant.now(), ZoneId.systemDefault())

    /** What the calendar card names as coming up. */
    fun calendarUpNext(): List<NextUpItem> =
        AggregateViewModel.calendarUpNext(upcomingSource(), Instant.now(), ZoneId.systemDefault())

    /** What Bobby says this reading is. */
    fun nextUpBrief(): Pair<String, String> =
        AggregateViewModel.nextUpBrief(upcoming(), homesInScope(), upcomingReachesPastWeek())

    companion object {
        /** How many the aggregate's next-up names. */
        const val NEXT_UP_ROWS = 3

        /** How many the calendar card's next-up names. */
        const val CALENDAR_UP_NEXT_ROWS = 5

        /**
         * The line for nothing coming up. Only the lookahead earns "coming up" —
         * without it, all we can speak for is the week.
         */
        fun nothingLine(reachesPastWeek: Boolean): String =
            if (reachesPastWeek) "Nothing coming up." else "Nothing in the next 7 days"

        /** The first Sunday on or before [first], so the grid is always whole weeks. */
        fun gridStart(first: LocalDate): LocalDate =
            first.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))

        /**
         * Everything, between two instants.
         *
         * Homes are read one at a time, each calendar in turn. A home counts only
         * when all of its calendars read. Returns null when no home could be read
         * and none refused with 403.
         */
        suspend fun readWindow(
            homes: List<AggregateHousehold>,
            from: Instant,
            to: Instant?,
            api: CalendarsApi,
        ): List<AggregateEvent>? {
            // good records that at least one home gave an answer. With no homes at all it stays
            // false, and the result is null.
            var good = false
            val events = mutableListOf<Pair<AggregateEvent, Instant>>()
            for (home in homes) {
                val calendars = try {
                    api.calendars(home.id)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: ApiError) {
                    // A 403 is an answer: the home refuses, and it adds no events. This way one
                    // refused home does not turn the whole window into a failure.
                    if (error.status == 403) good = true
                    continue
                } catch (error: Exception) {
                    continue
                }
                val mine = mutableListOf<Pair<AggregateEvent, Instant>>()
                var complete = true
                for (calendar in calendars) {
                    val window = try {
                        // A null upper bound is passed through as null rather than as a string.
                        api.events(home.id, calendar.id, from.toString(), to?.toString())
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: ApiError) {
                        if (error.status == 403) good = true
                        complete = false
                        break
                    } catch (error: Exception) {
                        complete = false
                        break
                    }
                    for (event in window) {
                        // Events whose start will not parse are dropped. They cannot be placed in
                        // time order.
                        val start = parseInstant(event.startsAt) ?: continue
                        mine += event.inHome(home) to start
                    }
                }
                // A home is in the month whole, or not at all — half a month is a
                // month we said was finished.
                if (complete) {
                    good = true
                    events += mine
                }
            }
            if (!good) return null
            // The sort uses parsed instants, not strings, so mixed offsets order correctly.
            // Duplicates are removed after sorting, so each event keeps the slot of its first
            // copy.
            return oncePerEvent(
                events
                    .sortedBy { it.second }
                    .map { it.first },
            )
        }

        /**
         * A shared calendar copies its events into every home that reads it.
         * Count the event once — the home that owns the event is the one to name.
         */
        fun oncePerEvent(events: List<AggregateEvent>): List<AggregateEvent> {
            // Replacing a value in a linked map keeps its insertion position. For [A shared, B, A
            // owned], the result is [A owned, B]. When both copies are shared, the first one
            // stays.
            val chosen = linkedMapOf<String, AggregateEvent>()
            for (event in events) {
                val held = chosen[event.id]
                if (held == null) {
                    chosen[event.id] = event
                    continue
                }
                // The home that owns a shared event is the one to name.
                if (held.shared && !event.shared) chosen[event.id] = event
            }
            return chosen.values.toList()
        }

        /** Once per list — the same rule [oncePerEvent] makes for events. */
        fun oncePerList(lists: List<AggregateList>): List<AggregateList> {
            val chosen = linkedMapOf<String, AggregateList>()
            for (list in lists) {
                val held = chosen[list.id]
                if (held == null) {
                    chosen[list.id] = list
                    continue
                }
                if (held.shared && !list.shared) chosen[list.id] = list
            }
            return chosen.values.toList()
        }

        // Instant is tried first, then an offset date-time. The result is null when neither
        // parses, and it never throws.
        fun parseInstant(iso: String): Instant? =
            runCatching { Instant.parse(iso) }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()

        fun parseDate(iso: String): LocalDate? =
            parseInstant(iso)?.atZone(ZoneId.systemDefault())?.toLocalDate()

        // An unparseable time gives an empty string, not an error.
        fun clock(iso: String): String =
            parseInstant(iso)?.atZone(ZoneId.systemDefault())?.toLocalTime()
                ?.format(DateTimeFormatter.ofPattern("h:mm a")) ?: ""

        /**
         * What comes next, measured off the events we have read.
         *
         * Nearest first, whatever order they arrived in. An event without an end
         * counts until it starts if timed, and until the next day begins if all-day.
         */
        fun nextUp(
            events: List<AggregateEvent>,
            now: Instant,
            zone: ZoneId,
            locale: Locale = Locale.getDefault(),
            limit: Int = NEXT_UP_ROWS,
        ): List<NextUpItem> =
            events
                .mapNotNull { event ->
                    val starts = parseInstant(event.startsAt) ?: return@mapNotNull null
                    // Example: an all-day event with no end that starts at local midnight counts
                    // until the next midnight. A timed event with no end drops out the moment it
                    // starts.
                    val until = event.endsAt?.let(::parseInstant)
                        ?: if (event.allDay) {
                            starts.atZone(zone).toLocalDate().plusDays(1)
                                .atStartOfDay(zone).toInstant()
                        } else {
                            starts
                        }
                    // An event that ends exactly at now is already over.
                    if (!until.isAfter(now)) return@mapNotNull null
                    event to starts
                }
                .sortedBy { (_, starts) -> starts }
                .take(limit.coerceAtLeast(0))
                .map { (event, starts) ->
                    NextUpItem(event, relativeWhen(starts, event.allDay, now, zone, locale))
                }

        /**
         * The difference between two calendar days in [zone] — not elapsed hours
         * divided by 24.
         */
        fun relativeWhen(
            start: Instant,
            allDay: Boolean,
            now: Instant,
            zone: ZoneId,
            locale: Locale = Locale.getDefault(),
        ): String {
            val local = start.atZone(zone)
            // Calendar days are compared, not elapsed time. At 23:30, an event at 00:15 is
            // "Tomorrow" even though it is under an hour away.
            val daysAway = ChronoUnit.DAYS
                .between(now.atZone(zone).toLocalDate(), local.toLocalDate())
            val day = when {
                // A start on an earlier day reads "Today", which covers events that are still
                // running.
                daysAway <= 0 -> "Today"
                daysAway == 1L -> "Tomorrow"
                // Up to six days ahead shows the weekday name. Seven or more shows the short date.
                daysAway < 7 -> local.dayOfWeek.getDisplayName(TextStyle.FULL, locale)
                else -> local.format(DateTimeFormatter.ofPattern("EEE, MMM d", locale))
            }
            if (allDay) return day
            val time = local.toLocalTime()
                .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale))
            return "{day} {time}"
                .replace("{day}", day)
                .replace("{time}", time)
        }

        /**
         * One brief for the next-up rows: a headline and a second line.
         *
         * The headline says how much is coming and whether it lands on more than
         * one home. The second line names the first event, and, when the rows
         * span several homes, how many of them belong to the last of those homes.
         * [reachesPastWeek] picks what the empty headline can honestly claim.
         */
        fun nextUpBrief(
            upcoming: List<NextUpItem>,
            homes: List<AggregateHousehold>,
            reachesPastWeek: Boolean = true,
        ): Pair<String, String> {
            val namedHomes = homes.joinToString(", ") { it.name }
            // With no rows, the headline comes from nothingLine and the second line names every
            // home in scope.
            val lead = upcoming.firstOrNull()
                ?: return nothingLine(reachesPastWeek) to
                    "Not in {homes}. Widen the scope and I will look again."
                        .replace("{homes}", namedHomes)
            val events = upcoming.map { it.event }
            val homesInTheseRows = events.map { it.householdId }.toSet()
            val scale = if (events.size == 1) {
                "One thing coming up"
            } else {
                "Next {count} things coming up".replace("{count}", events.size.toString())
            }
            val span = if (homesInTheseRows.size > 1) ", across more than one house." else "."
            val second = buildList {
                add("First is {what}, {when}.".replace("{what}", lead.event.title).replace("{when}", lead.`when`))
                if (homesInTheseRows.size > 1) {
                    // "Last" follows the order of homes, not the order of the rows.
                    val home = homes.lastOrNull { it.id in homesInTheseRows }
                    if (home != null) {
                        // Example: if three rows come from homes A and B, and B is the later home
                        // in the list with two of those rows, the line reads "2 of them belong to
                        // B."
                        val count = events.count { it.householdId == home.id }
                        add(
                            "{count} of them belong to {home}."
                                .replace("{count}", count.toString())
                                .replace("{home}", home.name),
                        )
                    }
                }
            }.joinToString(" ")
            return (scale + span) to second
        }

        /** Next-up for the calendar card, with room for [CALENDAR_UP_NEXT_ROWS] rows. */
        fun calendarUpNext(
            events: List<AggregateEvent>,
            now: Instant,
            zone: ZoneId,
            locale: Locale = Locale.getDefault(),
        ): List<NextUpItem> = nextUp(events, now, zone, locale, limit = CALENDAR_UP_NEXT_ROWS)

    }
}
