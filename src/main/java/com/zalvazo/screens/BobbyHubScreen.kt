/*
 * Renders the household hub: it watches the aggregate model's flows and shows a loading spinner,
 * an empty state, a home picker, an error or the populated hub, depending on the phase. Three
 * launched effects feed it: a model load when the selection changes, hub-local unread-alert and
 * trip fetches keyed by the in-scope home IDs, and an ahead load when the generation changes. When
 * populated, it turns the in-scope data into one summary line per BobbyCard, lays the cards out
 * through BobbyCardGrid and HubCard, and then lists the next-up events as EventRows. The pure
 * helpers below build the card lines: nextEvent, eventWhen, tripWhen, cardLine, tripPages,
 * tripGlance and storedCount.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.ApiClient
import com.zalvazo.net.Trip
import com.zalvazo.net.TripPage
import com.zalvazo.net.TripsApi
import com.zalvazo.photos.AssetLedgerReading
import com.zalvazo.photos.AssetLedgerStore
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The hub: home navigation, a grid of feature cards with one-line
 * summaries, and the next-up panel.
 *
 * Trips and notifications are hub-local fetches kept in local state
 * rather than on AggregateViewModel.
 */
@Composable
fun BobbyHubScreen(
    model: AggregateViewModel,
    photos: PhotosViewModel,
    client: ApiClient,
    assistantName: String?,
    onNavigate: (BobbyRoute) -> Unit,
) {
    val colors = LocalTheme.current
    val phase by model.phase.collectAsState()
    val note by model.note.collectAsState()
    val selected by model.scope.selected.collectAsState()
    val everything by model.everything.collectAsState()
    val soonReads by model.soonReads.collectAsState()
    // A change of generation both starts loadAhead below and invalidates the remembered ahead,
    // upcoming and nextUp values.
    val generation by model.generation.collectAsState()
    // Recomputed when anything upstream changes, rather than on a timer.
    val ahead = remember(selected, everything, generation, soonReads) {
        // The CALENDAR card uses this only as a fallback, when no event already in scope is still
        // upcoming.
        model.ahead()
    }
    // This one flag is shared by the HomeNavigator sheet and the NoScope picker, so choosing a
    // home in the picker opens the same sheet.
    var showNav by remember { mutableStateOf(false) }
    // IDs of the homes in scope; the hub-local fetches below are keyed by them.
    val homeIds = remember(everything, selected) { model.homesInScope().map { it.id } }
    val context = LocalContext.current
    // A ledger remembered per context that only the PHOTOS card count reads; it is separate from
    // model.store, which goes to HomeNavigator.
    val store = remember(context) { AssetLedgerStore(context) }

    // Null means not loaded yet, or cleared for a new scope, and the NOTIFICATIONS card then shows
    // an empty summary.
    var unreadAlerts by remember { mutableStateOf<Int?>(null) }
    // Null covers loading, no homes, or a failed trip page; the TRIPS card then shows an empty
    // summary.
    var trips by remember { mutableStateOf<TripGlance?>(null) }

    LaunchedEffect(selected) { model.load() }
    // The keys are compared by list equality, so a recomposition that yields the same IDs in the
    // same order does not restart the fetches, while a different set cancels the running effect
    // and starts over.
    LaunchedEffect(homeIds) {
        // Clearing first stops the previous scope's counts from showing under the new scope while
        // the new fetches run.
        unreadAlerts = null
        trips = null
        // With no homes in scope, both values stay null and their cards stay blank.
        if (homeIds.isEmpty()) return@LaunchedEffect
        // The two fetches run side by side, and the effect finishes only when both are done;
        // tripPages catches its own per-home failures.
        coroutineScope {
            launch { unreadAlerts = client.alerts.unreadCount() }
            launch { trips = tripGlance(tripPages(homeIds, client.trips)) }
        }
    }
    LaunchedEffect(generation) { model.loadAhead() }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp)) {
            HomeNavigator(
                scope = model.scope,
                directory = model.directory,
                sheetOpen = showNav,
                onOpenChange = { showNav = it },
                store = model.store,
            )
            PersonFilterRail()

            // Binding p lets the Error branch read its message through the smart cast.
            when (val p = phase) {
                is AggregatePhase.Loading -> CircularProgressIndicator()
                is AggregatePhase.Empty -> EmptyState(
                    title = "No households yet",
                    body = AssistantCopy.render(
                        "Create one, or join with a code from whoever invited you. {assistant} has no house to work in yet.",
                        assistantName,
                    ),
                )
                is AggregatePhase.NoScope -> {
                    // Choosing opens the home navigator above.
                    SelectHomeScreen(onSelect = { showNav = true })
                }
                is AggregatePhase.Error -> ErrorSummary(listOf(p.message))
                is AggregatePhase.Populated -> {
                    SectionLabel(
                        text = AssistantCopy.render(
                            "Everything {assistant} reaches",
                            assistantName,
                        ),
                    )

                    // These four are keyed only on data and selection, not on generation, so they
                    // change when the loaded households or the scope change.
                    val events = remember(everything, selected) { model.eventsInScope() }
                    val lists = remember(everything, selected) { model.listsInScope() }
                    val openItems = remember(everything, selected) { model.openItemCount() }
                    val soloLine = remember(everything, selected) {
                        // RECEIPTS and TRACKER show this line; it names the home only when exactly
                        // one home resolves, and otherwise it asks the user to pick one.
                        model.soleHome()
                            ?.let { "In {home}".replace("{home}", it.name) }
                            ?: "Pick a home"
                    }
                    // Taken on every recomposition and not remembered, so the Today and weekday
                    // labels follow the clock whenever the hub recomposes.
                    val now = Instant.now()

                    // One summary line per feature card, from data already
                    // loaded for this scope.
                    val cards = BobbyCard.entries.map { card ->
                        card to when (card) {
                            // An event already loaded in scope wins; only when there is none does
                            // the card fall back to ahead, whose null and None states give two
                            // different "nothing" messages.
                            BobbyCard.CALENDAR -> {
                                val next = nextEvent(events, now)
                                when {
                                    next != null -> cardLine(
                                        what = next.title,
                                        `when` = eventWhen(next, now),
                                    )
                                    ahead == null -> "Nothing in the next 7 days"
                                    ahead is CalendarAhead.None -> "Nothing in the next year"
                                    else -> {
                                        // This branch treats every other ahead value as
                                        // CalendarAhead.Next; the cast throws if it is anything
                                        // else.
                                        val event = (ahead as CalendarAhead.Next).event
                                        cardLine(
                                            what = event.title,
                                            `when` = eventWhen(event, now),
                                        )
                                    }
                                }
                            }
                            // For example, 3 lists with 5 open items read "3 · 5 open".
                            BobbyCard.LISTS -> if (lists.isEmpty()) {
                                "No lists yet"
                            } else {
                                "{lists} \u00B7 {open} open"
                                    .replace("{lists}", lists.size.toString())
                                    .replace("{open}", openItems.toString())
                            }
                            // Empty until the unread count has loaded.
                            BobbyCard.NOTIFICATIONS -> when (val n = unreadAlerts) {
                                // An empty summary is dropped from the card's spoken label, so the
                                // card announces just its title.
                                null -> ""
                                0 -> "Nothing unread"
                                else -> "{count} unread".replace("{count}", n.toString())
                            }
                            BobbyCard.TRIPS -> when (val t = trips) {
                                null -> ""
                                is TripGlance.None -> "No trips planned"
                                is TripGlance.Next -> cardLine(
                                    what = t.trip.title,
                                    `when` = tripWhen(t.trip),
                                )
                            }
                            // Read from the device ledger on each recomposition, summing across
                            // every home in scope; it does not wait on any network fetch.
                            BobbyCard.PHOTOS -> "{count} sent from this device".replace(
                                "{count}",
                                storedCount(homeIds, store).toString(),
                            )
                            BobbyCard.RECEIPTS, BobbyCard.TRACKER -> soloLine
                        }
                    }
                    // Card order follows BobbyCard.entries, and a tap navigates to that card's
                    // route.
                    BobbyCardGrid(cards = cards, open = { onNavigate(it.route) })

                    SectionLabel(text = "Next up")
                    // Keyed like ahead, so a new generation or a change to soonReads refreshes the
                    // list and the brief together.
                    val upcoming = remember(selected, everything, generation, soonReads) { model.upcoming() }
                    val nextUp = remember(selected, everything, generation, soonReads) { model.nextUpBrief() }
                    // The first element is the headline and the second is an optional sub-line,
                    // shown only when it is non-empty.
                    Text(text = nextUp.first, color = colors.text, style = typeStyle(TypeStep.DISPLAY_SM))
                    if (nextUp.second.isNotEmpty()) {
                        Text(text = nextUp.second, color = colors.text2, style = typeStyle(TypeStep.BODY))
                    }
                    // Opening a row switches the scope into that event's household rather than
                    // opening the event itself.
                    upcoming.forEach { item ->
                        EventRow(
                            event = item.event,
                            whenText = item.`when`,
                            onOpen = { model.switchInto(item.event.householdId) },
                        )
                    }
                    if (note.isNotEmpty()) {
                        NotePanel(title = AssistantCopy.render("{assistant}", assistantName), body = note)
                    }

                    // The placeholder keeps the {assistant} token as it is; filling it in is left
                    // to ScopedAsk.
                    ScopedAsk(model = model, assistant = assistantName, placeholder = "Ask {assistant} what's next")
                }
            }
        }
    }
}

/**
 * Feature cards in rows of two; an odd last card is padded with a
 * spacer so it keeps half the width.
 */
@Composable
fun BobbyCardGrid(
    cards: List<Pair<BobbyCard, String>>,
    open: (BobbyCard) -> Unit,
) {
    val colors = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
        // For example, seven cards chunk into four rows, and the last row holds a single card.
        cards.chunked(2).forEach { pair ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                pair.forEach { (card, summary) ->
                    Box(modifier = Modifier.weight(1f), propagateMinConstraints = false) {
                        HubCard(card.glyph, card.title, summary, onClick = { open(card) })
                    }
                }
                // Without this spacer, a lone last card would take the full row width instead of
                // half.
                if (pair.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * Draws one feature card as a rounded, bordered column, with a glyph chip above a one-line title
 * and a one-line summary, both ellipsised. The whole card is a single button whose spoken label
 * joins the title and the summary.
 */
@Composable
fun HubCard(
    glyph: Glyph,
    title: String,
    summary: String,
    onClick: () -> Unit,
) {
    val colors = LocalTheme.current
    val shape = RoundedCornerShape(colors.radius.inner.dp)
    // Dropping empty parts avoids a trailing comma: "Lists" with an empty summary gives "Lists",
    // while "Lists" with "No lists yet" gives "Lists, No lists yet".
    val label = listOf(title, summary).filter { it.isNotEmpty() }.joinToString(", ")
    // The card announces as one button, its non-empty title and summary
    // read together as the content description.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Never smaller than the hit minimum in either direction.
            .sizeIn(minWidth = colors.hitMin.dp, minHeight = colors.hitMin.dp)
            .background(colors.raised, shape)
            .border(1.dp, colors.line, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .clearAndSetSemantics {
                // clearAndSetSemantics discards the semantics of the child texts and the icon, so
                // only this combined label is read.
                contentDescription = label
                role = Role.Button
                // Returning true reports the accessibility click as handled.
                onClick { onClick(); true }
            }
            .padding(colors.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
    ) {
        // The glyph chip is a square the size of the hit minimum, drawn in the chip fill and
        // radius.
        Box(
            modifier = Modifier
                .size(colors.hitMin.dp)
                .background(colors.chipFill, RoundedCornerShape(colors.radius.chip.dp))
                .border(1.dp, colors.line, RoundedCornerShape(colors.radius.chip.dp)),
            contentAlignment = Alignment.Center,
        ) {
            GlyphIcon(glyph = glyph, tint = colors.accentText)
        }
        Column(verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp)) {
            Text(
                text = title,
                color = colors.text,
                style = typeStyle(TypeStep.TITLE),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With minLines set to 1, an empty summary still keeps one caption line of height, so
            // cards with and without a summary stay the same height.
            Text(
                text = summary,
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
                maxLines = 1,
                minLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One trips page per home, in order; a home whose page failed to load
 * gets null. Cancellation is passed on.
 */
suspend fun tripPages(
    homeIds: List<String>,
    trips: TripsApi,
): List<TripPage?> =
    homeIds.map { id ->
        try {
            // The homes are fetched one after another, in the order of homeIds, so the result
            // lines up index for index with the input.
            trips.trips(id)
        } catch (e: CancellationException) {
            // Rethrowing stops cancellation of the calling effect from being recorded as a failed
            // page and letting the loop go on.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes null, and tripGlance then turns that into null, so the
            // card shows nothing.
            null
        }
    }

/** Photos sent from this device across the given homes. */
fun storedCount(
    homeIds: List<String>,
    ledger: AssetLedgerReading,
): Int = homeIds.sumOf { storedCount(ledger.entries(it)) }

/**
 * The soonest planned trip across the loaded pages, or null if there are
 * no pages or any page failed to load, rather than a confident
 * "No trips planned" that may be missing a trip that was never seen.
 */
fun tripGlance(pages: List<TripPage?>): TripGlance? =
    if (pages.isEmpty() || pages.any { it == null }) {
        // For example, pages [A, null] give null, so the TRIPS card stays blank instead of saying
        // no trips.
        null
    } else {
        // startsOn values are compared as strings, which matches date order for ISO yyyy-MM-dd
        // values; if no trip has the status "planned", the result is TripGlance.None.
        pages
            .filterNotNull()
            .flatMap { it.trips }
            .filter { it.status == "planned" }
            .minByOrNull { it.startsOn }
            ?.let { TripGlance.Next(it) }
            ?: TripGlance.None
    }

/**
 * The next upcoming event across everything in scope. A timed event
 * counts from its start instant on; an all-day event covers its whole
 * local day.
 */
fun nextEvent(
    events: List<AggregateEvent>,
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
): AggregateEvent? {
    // All-day events are judged against this local date rather than against the instant.
    val currentDate = now.atZone(zone).toLocalDate()
    return events
        .mapNotNull { event ->
            val instant = AggregateViewModel.parseInstant(event.startsAt) ?: return@mapNotNull null
            val upcoming =
                if (event.allDay) {
                    val day = instant.atZone(zone).toLocalDate()
                    !day.isBefore(currentDate)
                } else {
                    !instant.isBefore(now)
                }
            // Keeping the instant beside the event lets minByOrNull order the events by parsed
            // time rather than by string.
            if (upcoming) event to instant else null
        }.minByOrNull { it.second }
        ?.first
}

/**
 * A card's "when" half: "Today", a short weekday within the week, or a
 * date further out, followed by the clock for timed events.
 */
fun eventWhen(
    event: AggregateEvent,
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // An unparseable start gives an empty string, and cardLine then shows only the title.
    val instant = AggregateViewModel.parseInstant(event.startsAt) ?: return ""
    val local = instant.atZone(zone).toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    // This counts calendar days in the zone: with today a Monday, a Thursday event gives 3 and
    // reads as the short weekday, while a day 10 days out uses the "MMM d" pattern.
    val days = ChronoUnit.DAYS.between(today, local)
    val day = when {
        days == 0L -> "Today"
        days < 7L -> local.dayOfWeek.getDisplayName(
            java.time.format.TextStyle.SHORT,
            Locale.getDefault(),
        )
        else -> local.format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))
    }
    // All-day events get no clock part; timed events read as, for example, "Today, " followed by
    // the clock.
    return if (event.allDay) {
        day
    } else {
        "{day}, {time}".replace("{day}", day).replace("{time}", AggregateViewModel.clock(event.startsAt))
    }
}

/**
 * Formats a trip's start as "MMM d" after parsing it as an ISO local date; a value that will not
 * parse is shown exactly as stored.
 */
fun tripWhen(trip: Trip): String {
    val date = runCatching { LocalDate.parse(trip.startsOn) }.getOrNull()
    return date?.format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))
        ?: trip.startsOn
}

/** A card line with an empty when-half reads as just the what-half
 *  rather than ending in a dangling separator. */
fun cardLine(
    what: String,
    `when`: String,
): String = if (`when`.isEmpty()) what else "{what} \u00B7 {when}".replace("{what}", what).replace("{when}", `when`)

/**
 * One event: its time, title, and a caption of location and, when
 * namesHome is set, the household name.
 */
@Composable
fun EventRow(
    event: AggregateEvent,
    whenText: String? = null,
    namesHome: Boolean = true,
    onOpen: () -> Unit,
) {
    val colors = LocalTheme.current
    val shape = RoundedCornerShape(colors.radius.inner.dp)
    // A supplied whenText always wins; otherwise an all-day event shows "All day" and a timed
    // event shows its clock.
    val time = whenText ?: if (event.allDay) "All day" else AggregateViewModel.clock(event.startsAt)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = colors.hitMin.dp)
            .background(colors.raised, shape)
            .border(1.dp, colors.line, shape)
            .clickable(role = Role.Button, onClick = { onOpen() })
            .padding(colors.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = time,
            color = colors.text2,
            style = typeStyle(TypeStep.LABEL),
            modifier = Modifier.width(if (whenText == null) 64.dp else 96.dp),
        )
        // The weight gives the title column all the width left over after the fixed time column.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp)) {
            Text(event.title, color = colors.text, style = typeStyle(TypeStep.TITLE))
            // An empty caption, with no location and no household name shown, is left out entirely
            // rather than drawn as a blank line.
            val scope = eventCaption(event, namesHome)
            if (scope.isNotEmpty()) {
                Text(scope, color = colors.text3, style = typeStyle(TypeStep.CAPTION))
            }
        }
    }
}

/** The event's location and, if asked for, its household name, joined by a dot. */
fun eventCaption(
    event: AggregateEvent,
    namesHome: Boolean,
): String =
    listOfNotNull(
        event.location?.takeIf { it.isNotEmpty() },
        event.household.takeIf { namesHome && it.isNotBlank() },
    ).joinToString(" \u00B7 ")
