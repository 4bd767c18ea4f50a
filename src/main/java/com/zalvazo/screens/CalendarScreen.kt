/*
 * Draws the calendar screen across the homes in scope. It switches between a month grid and a
 * single-day view, with a week strip in the day view. Every piece of state it shows is collected
 * from AggregateViewModel flows, and the screen sends user actions back as model calls such as
 * selectDay, stepMonth and goToToday. Derived lists are remembered against the flows they depend
 * on, so they are only recomputed when one of those changes. A LaunchedEffect keyed on the model's
 * read key asks the server for the months around both anchor days. The cell, segment and chevron
 * composables further down only turn a CalendarDay or a flag into themed, clickable UI.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/// The aggregate calendar: a month grid and a single day's view over the
/// homes in scope.

private fun weekdayInitials(): List<String> =
    (0 until 7).map { offset ->
        // Pick any week; we only want the day names in locale order.
        val probe = LocalDate.of(2024, 1, 7).plusDays(offset.toLong())
        // Seven consecutive days from the probe cover every weekday exactly once. The header
        // therefore starts on the probe's weekday, not on the locale's first day of the week; the
        // locale only supplies the narrow names, which can repeat a letter.
        probe.dayOfWeek
            .getDisplayName(TextStyle.NARROW, Locale.getDefault())
    }

/**
 * Callers supply two navigation callbacks: onOpenEvent for a tapped event row and onAdd for the
 * single home in view. scopeKey is passed through unchanged to ScopedAsk at the bottom.
 */
@Composable
fun CalendarScreen(
    model: AggregateViewModel,
    calendars: CalendarWriteViewModel,
    scopeKey: String?,
    onOpenEvent: (AggregateEvent) -> Unit,
    onAdd: (AggregateHousehold) -> Unit
) {
    val t = LocalTheme.current

    // Whether a calendar write is in flight.
    val writing by calendars.isWriting.collectAsState()

    // Each collectAsState subscription recomposes the screen when its flow emits, and these values
    // are the keys of the remember blocks below.
    val selectedDay by model.selectedDay.collectAsState()
    val monthAnchor by model.monthAnchor.collectAsState()
    val note by model.note.collectAsState()
    val scope by model.scope.selected.collectAsState()
    val everything by model.everything.collectAsState()
    val windows by model.windows.collectAsState()
    val windowsLoading by model.windowsLoading.collectAsState()
    val generation by model.generation.collectAsState()
    val soonReads by model.soonReads.collectAsState()

    // calendarReadKey takes no arguments, so these remember keys alone decide when it is re-asked.
    // windows and windowsLoading are not among them, so a finished read does not change the key or
    // restart the effect.
    val readKey = remember(
        scope,
        everything,
        monthAnchor,
        selectedDay,
        generation
    ) {
        model.calendarReadKey()
    }

    // Reads the months of both anchor days, then the days ahead, whenever the
    // read key changes.
    LaunchedEffect(readKey) {
        // When readKey changes, Compose cancels the running effect and starts a new one. The
        // anchor month and the selected day's month are both requested because they differ once
        // the selected day falls outside the month on show.
        model.loadMonth(monthAnchor)
        model.loadMonth(selectedDay)
        model.loadAhead()
    }

    // Whether the filter panel is open.
    var filterOpen by remember { mutableStateOf(false) }

    // Month grid or a single day.
    var monthView by remember { mutableStateOf(true) }

    /// The household whose subscribe link is being set up, when the sheet
    /// is open.
    var pendingHousehold by remember { mutableStateOf<AggregateHousehold?>(null) }

    // Setting up a subscription link is a sheet of its own; while it is up
    // it owns the screen.
    pendingHousehold?.let { household ->
        CalendarSubscribeScreen(
            household = household,
            api = calendars.api,
            onBack = { pendingHousehold = null }
        )
        // Returning early skips the rest of the screen while the sheet is up. filterOpen,
        // monthView and pendingHousehold are remembered above this point, so clearing
        // pendingHousehold brings the calendar back with its toggles as they were.
        return
    }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
            // The filter sheet's open flag is held here and handed down, and HomeNavigator reports
            // changes through onOpenChange.
            HomeNavigator(
                scope = model.scope,
                directory = model.directory,
                sheetOpen = filterOpen,
                onOpenChange = { filterOpen = it },
                store = model.store
            )
            PersonFilterRail()

            // The weighted empty Box takes up the free width, which pushes "Today" to the far end
            // of the row.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp)
            ) {
                // Both segments read the one monthView flag, so exactly one of them is ever shown
                // as selected.
                Segment("Month", monthView) { monthView = true }
                Segment("Day", !monthView) { monthView = false }
                Box(Modifier.weight(1f))
                // The back-to-now affordance, always present.
                Text(
                    text = "Today",
                    color = t.accentText,
                    style = typeStyle(TypeStep.LABEL),
                    modifier = Modifier
                        .sizeIn(minHeight = t.hitMin.dp)
                        .clickable { model.goToToday() }
                        .padding(t.space.s2.dp)
                )
            }

            // A month with nothing visible may never have been read rather than
            // be empty, so say what the server actually reads instead.
            val anchor = if (monthView) monthAnchor else selectedDay
            // Keyed on windows and windowsLoading so the answer updates as reads start and finish.
            // A month still loading counts as read, so the note stays hidden during a read. For
            // example, an anchor month with no window and no read in flight shows the one-week
            // note.
            val monthRead = remember(
                anchor,
                windows,
                windowsLoading,
                scope,
                everything
            ) {
                model.isMonthRead(anchor) || model.isMonthLoading(anchor)
            }
            if (!monthRead) {
                NotePanel(
                    "The server reports one week",
                    "Across homes, only the next seven days are read. Open a home to see beyond that."
                )
            }

            // The home in view, where there is exactly one: the only home an
            // event can be added to.
            val home = model.soleHome()
            if (home != null) {
                // While a calendar write is in flight the button is disabled and shows its loading
                // state, so a second add cannot start on top of it.
                PrimaryButton(
                    "Add an event",
                    enabled = !writing,
                    loading = writing,
                    onClick = { onAdd(home) }
                )
                // Setting pendingHousehold triggers the early return above on the next
                // recomposition, which swaps the whole screen for the subscribe sheet.
                QuietButton(
                    "Subscribe from another app",
                    onClick = { pendingHousehold = home }
                )
            } else {
                NotePanel(
                    "Adding an event needs one home in view",
                    "An event goes on one home's calendar. Narrow the scope to one home to add it."
                )
            }

            // Up next across the homes in view.
            val upcoming = remember(
                scope,
                everything,
                generation,
                soonReads
            ) {
                // Keyed on soonReads rather than windows, so the up-next list follows the ahead
                // reads instead of the month reads.
                model.calendarUpNext()
            }
            SectionLabel("Up next")
            if (upcoming.isEmpty()) {
                // The empty-list wording depends on whether the upcoming range reaches past the
                // one-week window.
                val reachesPastWeek = model.upcomingReachesPastWeek()
                Text(
                    AggregateViewModel.nothingLine(reachesPastWeek),
                    color = t.text3,
                    style = typeStyle(TypeStep.BODY_SM)
                )
            } else {
                // Tapping an up-next row selects that event's day rather than opening the event.
                // If parseDate returns null for startsAt, the tap does nothing.
                upcoming.forEach { item ->
                    EventRow(
                        event = item.event,
                        whenText = item.`when`,
                        onOpen = {
                            AggregateViewModel.parseDate(item.event.startsAt)
                                ?.let { model.selectDay(it) }
                        }
                    )
                }
            }

            if (monthView) {
                // The grid view always shows a month, so it steps a month at a time.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Step("‹") { model.stepMonth(-1) }
                    // ofPattern without a locale formats with the default locale, so the month
                    // name is localised.
                    Text(
                        text = monthAnchor.format(DateTimeFormatter.ofPattern("MMMM yyyy")),
                        color = t.text,
                        style = typeStyle(TypeStep.DISPLAY_SM),
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center
                    )
                    Step("›") { model.stepMonth(1) }
                }

                // The month grid, headed by the weekday initials.
                val grid = remember(scope, everything, monthAnchor, windows) {
                    // monthGrid takes no arguments, and these keys decide when it is rebuilt.
                    // selectedDay is not a key because selection is applied per cell below.
                    model.monthGrid()
                }
                // The seven fixed columns split the full width. The grid is capped at 420dp high,
                // so it has a finite height inside the surrounding column.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(7),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // The seven header items come before the day cells, so they fill the first row
                    // of the grid and the days start on the second.
                    items(weekdayInitials()) { initial ->
                        Text(
                            text = initial,
                            color = t.text3,
                            style = typeStyle(TypeStep.CAPTION),
                            textAlign = TextAlign.Center
                        )
                    }
                    // Selection is matched by date. MonthCell ignores taps on cells outside the
                    // current month, so onClick only runs for days in the month on show.
                    items(grid) { cell ->
                        MonthCell(
                            day = cell,
                            selected = cell.date == selectedDay,
                            onClick = { model.selectDay(cell.date) }
                        )
                    }
                }

                // The selected day gets its own heading above the same rows Day
                // view shows.
                SectionLabel(
                    selectedDay.format(DateTimeFormatter.ofPattern("EEEE, d MMMM"))
                )
            } else {
                // Day view steps a single day at a time.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Stepping changes selectedDay, which is a key of readKey, so a step into an
                    // unread month triggers a fresh load.
                    Step("‹") { model.stepDay(-1) }
                    Text(
                        text = selectedDay.format(DateTimeFormatter.ofPattern("EEEE, d MMMM")),
                        color = t.text,
                        style = typeStyle(TypeStep.TITLE),
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center
                    )
                    Step("›") { model.stepDay(1) }
                }

                // The week strip for the selected day.
                val strip = remember(scope, everything, selectedDay, windows) {
                    // Rebuilt when the selected day moves, so the strip follows the day being
                    // stepped through.
                    model.weekStrip()
                }
                // Each entry is weighted equally, so the strip's cells share the row width evenly
                // whatever their content.
                Row(horizontalArrangement = Arrangement.spacedBy(t.space.s1.dp)) {
                    strip.forEach { day ->
                        Box(Modifier.weight(1f)) {
                            WeekCell(
                                day = day,
                                selected = day.date == selectedDay,
                                onClick = { model.selectDay(day.date) }
                            )
                        }
                    }
                }
            }

            // The events on the selected day.
            val rows = remember(
                scope,
                everything,
                selectedDay,
                windows
            ) {
                // Both views list the selected day's events from this single list.
                model.eventsOn(selectedDay)
            }
            if (rows.isEmpty()) {
                // isRead separates a day known to be empty from one that has never been fetched.
                // Only the first gets the "Nothing on" message.
                if (model.isRead(selectedDay)) {
                    // Lists the names of the homes that were searched, joined with commas, for
                    // example "Across A, B."
                    val homes = remember(everything, scope) { model.homesInScope() }
                    EmptyState(
                        title = "Nothing on ${selectedDay.format(DateTimeFormatter.ofPattern("d MMM"))}",
                        body = "Across ${homes.joinToString(", ") { h -> h.name }}."
                    )
                } else {
                    // Unread is not the same as empty: this day may have events
                    // the aggregate calendar simply has not been asked for.
                    NotePanel(
                        "The server reports one week",
                        "Across homes, only the next seven days are read. Open a home to see beyond that."
                    )
                }
            } else {
                // Unlike the up-next rows, these open the event itself through onOpenEvent.
                rows.forEach { event ->
                    EventRow(
                        event = event,
                        onOpen = { onOpenEvent(event) }
                    )
                }
            }

            // The panel only appears while the model's note is non-empty.
            if (note.isNotEmpty()) NotePanel("Calendar", note)

            ScopedAsk(model, scopeKey, "Ask about this calendar")
        }
    }
}

/// One cell of the month grid: the day number and up to three dots for its
/// events. Today is outlined and days outside the current month are dimmed.
@Composable
fun MonthCell(
    day: CalendarDay,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Cells outside the current month are drawn at 0.4 alpha and ignore taps. Today gets a 2dp
    // accent outline; other days get a zero-width border. When selected, the background switches
    // to accentSolid, and text colour gives selection priority over month membership.
    val t = LocalTheme.current
    val shape = RoundedCornerShape(t.radius.chip.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .alpha(if (day.isInCurrentMonth) 1f else 0.4f)
            .background(
                if (selected) t.accentSolid else t.ground,
                shape = shape
            )
            .border(if (day.isToday) 2.dp else 0.dp, if (day.isToday) t.accent else t.ground, shape = shape)
            .clickable(enabled = day.isInCurrentMonth, onClick = onClick)
            .padding(vertical = t.space.s1.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            text = day.date.dayOfMonth.toString(),
            color = if (selected) t.onAccent else if (day.isInCurrentMonth) t.text else t.text3,
            style = typeStyle(TypeStep.BODY_SM)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.height(6.dp)
        ) {
            // Shows at most three dots, so five events draw three and none draws nothing. The Row
            // keeps its fixed 6dp height either way so the cells line up.
            for (i in 0 until minOf(day.events.size, 3)) {
                Box(
                    modifier = Modifier
                        .size(5.dp)
                        .background(if (selected) t.onAccent else t.accent, CircleShape)
                )
            }
        }
    }
}

/// One cell of the week strip: narrow weekday, day number, and up to three
/// dots for the events on that day.
@Composable
fun WeekCell(
    day: CalendarDay,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Unlike MonthCell, every strip cell is clickable, none is dimmed and today has no outline.
    // Only selection changes the look.
    val t = LocalTheme.current
    val shape = RoundedCornerShape(t.radius.chip.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .background(
                if (selected) t.accentSolid else t.raised,
                shape = shape
            )
            .clickable(onClick = onClick)
            .padding(vertical = t.space.s1.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            text = day.date.dayOfWeek.getDisplayName(TextStyle.NARROW, Locale.getDefault()),
            color = if (selected) t.onAccent else t.text3,
            style = typeStyle(TypeStep.CAPTION)
        )
        Text(
            text = day.date.dayOfMonth.toString(),
            color = if (selected) t.onAccent else t.text,
            style = typeStyle(TypeStep.LABEL)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.height(5.dp)
        ) {
            // Capped at three dots like the month cell, in a fixed 5dp row so cells with and
            // without events stay the same height.
            for (i in 0 until minOf(day.events.size, 3)) {
                Box(
                    modifier = Modifier
                        .size(4.dp)
                        .background(if (selected) t.onAccent else t.accent, CircleShape)
                )
            }
        }
    }
}

/// A two-option segmented control (Month / Day).
@Composable
fun Segment(title: String, selected: Boolean, onClick: () -> Unit) {
    // The selected state is exposed through semantics as well as colour, so accessibility services
    // announce which segment is chosen. Unselected segments get a 1dp outline in the line colour.
    val t = LocalTheme.current
    val shape = CircleShape
    Text(
        text = title,
        color = if (selected) t.onAccent else t.text2,
        style = typeStyle(TypeStep.LABEL),
        modifier = Modifier
            .then(
                Modifier
                    .sizeIn(minHeight = t.hitMin.dp)
                    .background(
                        if (selected) t.accentSolid else t.raised,
                        shape = shape
                    )
                    .border(if (selected) 0.dp else 1.dp, t.line, shape = shape)
            )
            .clickable(
                onClickLabel = null,
                role = Role.Button,
                onClick = onClick
            )
            .semantics { this.selected = selected }
            .padding(horizontal = t.space.s3.dp, vertical = t.space.s2.dp)
    )
}

/// A tappable chevron for stepping between equal blocks of time.
@Composable
private fun Step(label: String, onClick: () -> Unit) {
    // The minimum width and height keep the single-character chevron at least as large as the
    // theme's hit target.
    val t = LocalTheme.current
    Text(
        text = label,
        color = t.text2,
        style = typeStyle(TypeStep.TITLE),
        modifier = Modifier
            .sizeIn(minWidth = t.hitMin.dp, minHeight = t.hitMin.dp)
            .clickable(onClick = onClick)
            .padding(t.space.s2.dp)
    )
}
