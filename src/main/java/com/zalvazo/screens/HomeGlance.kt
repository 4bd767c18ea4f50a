package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.zalvazo.components.DiscSize
import com.zalvazo.components.ListIconMark
import com.zalvazo.components.PresenceStack
import com.zalvazo.components.SectionLabel
import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.AggregateList
import com.zalvazo.net.CallerIdentity
import com.zalvazo.net.Household
import com.zalvazo.net.Member
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

import java.time.LocalDate
import java.time.LocalTime
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Home overview: presence (single home only), date and greeting, next-up events, favorite lists and
 * the backup status line.
 *
 * [count] is the device backup count for the status line; null hides the line.
 * [onOpenEvent] is called when a Next-up row is tapped.
 */
@Composable
fun HomeGlance(
    homes: List<Household>,
    glance: Glance,
    nextUp: NextUp,
    count: Int?,
    onOpenList: (AggregateList) -> Unit,
    onOpenEvent: (AggregateEvent) -> Unit = {},
) {
    val theme = localTheme.current
    Column(
        verticalArrangement = Arrangement.spacedBy(theme.space.s5.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Presence shows only with exactly one household. With zero or several households the row
        // is skipped entirely.
        if (homes.size == 1) {
            // The weighted spacer pushes the presence stack to the start of the row.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp), modifier = Modifier.fillMaxWidth()) { Presence(glance.roster); Spacer(Modifier.weight(1f)) }
        }
        Greeting(glance.you)
        // The household chip is needed only when more than one household could be the source of an
        // item.
        HomeNextUp(nextUp, homes.size > 1, onOpenEvent)
        FavoriteLists(glance.lists, homes.size > 1, onOpenList)
        BackedUp(count)
    }
}

/** Greeting hierarchy: eyebrow = date (ink-3), display = "{Greeting}, {Name}." (ink). */
@Composable
private fun Greeting(identity: CallerIdentity?) {
    val theme = localTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp), modifier = Modifier.fillMaxWidth()) {
        Text(glanceDate(), style = typeStyle(TypeStep.EYEBROW), color = theme.text3)
        Text(homeGreeting(identity?.name), style = typeStyle(TypeStep.DISPLAY), color = theme.text)
    }
}

/** [hour] defaults to the device clock via [LocalTime.now]. */
internal fun homeGreeting(name: String?, hour: Int = LocalTime.now().hour): String {
    // A null, empty or whitespace-only name becomes empty here, so the greeting below never shows
    // a blank name or stray spaces.
    val trimmed = name?.trim().orEmpty()
    // Without a name the greeting is always "Morning.", whatever the hour.
    if (trimmed.isEmpty()) return "Morning."
    // Hours 0 to 11 give morning, 12 to 17 afternoon, and 18 onward evening. For example, hour 17
    // with name "Ana" gives "Afternoon, Ana.".
    val template = when {
        hour < 12 -> "Morning, {name}."
        hour < 18 -> "Afternoon, {name}."
        else -> "Evening, {name}."
    }
    return template.replace("{name}", trimmed)
}

/** The localized date pattern for [style] with the year fields and their separators replaced by a space. */
internal fun datePatternWithoutYear(style: FormatStyle, locale: Locale = Locale.getDefault()): String =
    DateTimeFormatterBuilder.getLocalizedDateTimePattern(style, null, IsoChronology.INSTANCE, locale)
        .replace(Regex("""[\p{Punct}\s]*[yu]+[\p{Punct}\s]*"""), " ").trim()

/** Full date without the year, e.g. "Wednesday, July 8" in en-US; defaults to today in the device locale. */
internal fun glanceDate(date: LocalDate = LocalDate.now(), locale: Locale = Locale.getDefault()): String =
    date.format(DateTimeFormatter.ofPattern(datePatternWithoutYear(FormatStyle.FULL, locale), locale))

/** Household presence as a face stack; members without a name are left out, and nothing shows if none remain. */
@Composable
private fun Presence(roster: List<Member>) {
    val names = presenceNames(roster)
    // With no named members nothing is emitted, so no empty box carries an empty content
    // description.
    if (names.isEmpty()) return
    // One content description covers the whole stack.
    Box(modifier = Modifier.semantics { contentDescription = names.joinToString(", ") }, contentAlignment = Alignment.TopStart) {
        PresenceStack(names, size = DiscSize.REGULAR)
    }
}

/**
 * Keeps roster order and trims each name. Members whose name is null or blank after trimming are
 * dropped, so the result may be shorter than the roster.
 */
internal fun presenceNames(roster: List<Member>): List<String> =
    roster.mapNotNull { member -> member.name?.trim()?.takeIf(String::isNotEmpty) }

// ---- Status line ------------------------------------------------------------------------

/**
 * ink-2 secondary line with the device backup count. "Nothing has been backed up from this device
 * yet" is shown before the first backup; a null count hides the line.
 */
@Composable
private fun BackedUp(count: Int?) {
    val theme = localTheme.current
    val line = backedUpLine(count)
    if (line == null) return
    Text(
        text = line,
        style = typeStyle(TypeStep.BODY_SM),
        color = theme.text2,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * A null count hides the status line. Zero and negative counts both read as "nothing backed up
 * yet". For example, 3 gives "3 files backed up".
 */
internal fun backedUpLine(count: Int?): String? = when {
    count == null -> null
    count <= 0 -> "Nothing has been backed up from this device yet"
    count == 1 -> "One file backed up"
    else -> "{count} files backed up".replace("{count}", count.toString())
}

// ---- Next up ----------------------------------------------------------------------------

/** Next-up events; rows show their household when [showHousehold] is set. */
@Composable
private fun HomeNextUp(nextUp: NextUp, showHousehold: Boolean, onOpenEvent: (AggregateEvent) -> Unit) {
    val theme = localTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp), modifier = Modifier.fillMaxWidth()) {
        SectionLabel("Next up")
        // The lead line is shown even when there are no items.
        Text(nextUp.lead, style = typeStyle(TypeStep.BODY), color = theme.text2)
        for (item in nextUp.items) {
            EventRow(event = item.event, whenText = item.`when`, namesHome = showHousehold, onOpen = { onOpenEvent(item.event) })
        }
    }
}

/** Whether the favorite lists section has any lists to show. */
internal fun favoriteListsState(lists: List<AggregateList>): String =
    if (lists.isEmpty()) "empty" else "populated"

/** Recessive household name chip. */
@Composable
fun HomeChip(name: String, modifier: Modifier = Modifier) {
    val theme = localTheme.current
    Text(
        text = name,
        color = theme.text2,
        style = typeStyle(TypeStep.CAPTION),
        maxLines = 1,
        modifier = modifier
            .background(theme.chipFill, RoundedCornerShape(50))
            .padding(horizontal = theme.space.s2.dp, vertical = 2.dp),
    )
}

// ---- Favorite lists ---------------------------------------------------------------------

/**
 * Home entry points for favorite lists.
 *
 * Lists are shown in the order given; this function never filters or reorders. An empty set is a
 * dimmed guidance line. Each row opens its list through [onOpenList].
 */
@Composable
fun FavoriteLists(
    lists: List<AggregateList>,
    showHousehold: Boolean = false,
    onOpenList: (AggregateList) -> Unit,
) {
    val theme = localTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp), modifier = Modifier.fillMaxWidth()) {
        SectionLabel("Favorite lists")
        // The guidance line is the only content when the list is empty, because the loop below
        // then draws no rows.
        if (lists.isEmpty()) {
            Text(
                text = "Favorited lists show up here",
                style = typeStyle(TypeStep.BODY_SM),
                color = theme.text3,
            )
        }
        lists.forEachIndexed { index, list ->
            if (index > 0) HorizontalDivider(color = theme.line)
            val openCount = "{count} open".replace("{count}", list.openItems.toString())
            // This stays null unless households are shown, so listOfNotNull leaves the household
            // out of the description.
            val household = if (showHousehold) list.household else null
            // One spoken label per row. For example, "Groceries, Home, 4 open" when households are
            // shown, or "Groceries, 4 open" when they are not.
            val description = listOfNotNull(list.title, household, openCount).joinToString(", ")
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = theme.hitMin.dp)
                    .clickable(role = Role.Button) { onOpenList(list) }
                    .semantics { contentDescription = description }
                    .padding(vertical = theme.space.s3.dp),
            ) {
                ListIconMark(list.icon, TypeStep.BODY)
                // The weight lets the title column take the remaining width, which keeps the open
                // count against the row's end.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(text = list.title, style = typeStyle(TypeStep.BODY), color = theme.text)
                    if (showHousehold) HomeChip(list.household, Modifier.padding(top = 2.dp))
                }
                Text(
                    text = openCount,
                    style = typeStyle(TypeStep.CAPTION),
                    color = theme.text3,
                )
            }
        }
    }
}
