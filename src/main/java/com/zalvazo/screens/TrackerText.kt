package com.zalvazo.screens

import android.text.format.DateUtils
import com.zalvazo.net.ApiError
import com.zalvazo.net.LocationSharingApi
import com.zalvazo.net.TrackerRow
import java.text.NumberFormat
import java.time.Instant
import java.util.Locale

/**
 * The tracker screen's text and decisions, kept out of the render code:
 * what to say for each person, which failure shows what, and what a tap
 * toggles.
 */
object TrackerText {

    /** The tile style the map runs. */
    const val MAP_SCHEME: String = "dark"

    /**
     * Compared exactly with the error detail, so a 404 with any other wording does not hide the
     * picture.
     */
    private const val NOBODY_IS_SHARING = "nobody is sharing"

    /**
     * Where a pin points: at home, or how far from home in kilometres,
     * formatted for the locale. Null when neither is known.
     */
    fun place(row: TrackerRow, locale: Locale = Locale.getDefault()): String? {
        // Being near home wins over a distance, so a row near home never shows kilometres.
        if (row.near == "home") {
            return "Home"
        }
        row.distanceM?.let { metres ->
            val kilometres = metres.toDouble() / 1000.0
            // One decimal in the locale's own style: 1234 m reads "1.2 km from home", or "1,2"
            // where a comma is the decimal sign.
            val formatter = NumberFormat.getNumberInstance(locale).apply {
                minimumFractionDigits = 1
                maximumFractionDigits = 1
            }
            return "{km} km from home".replace("{km}", formatter.format(kilometres))
        }
        return null
    }

    /**
     * One rendered line per person: where, and when it was known.
     */
    fun line(
        row: TrackerRow,
        now: Long = System.currentTimeMillis(),
        locale: Locale = Locale.getDefault(),
        relative: (at: Long, now: Long) -> String = ::relative,
    ): String {
        // Either coordinate missing skips place and time entirely, even for a row near home.
        if (row.lat == null || row.lon == null) {
            return "Sharing, no location yet"
        }

        // A stale spot is shown as where they were, not as where they are.
        val seen = when (val instant = row.capturedAt?.let { whenText(it, now, relative) }) {
            // An unparseable timestamp comes back empty and is dropped like a missing one, leaving
            // only the place.
            null, "" -> null
            else -> (if (row.stale) "Last seen {when}" else "Updated {when}").replace("{when}", instant)
        }
        val where = place(row, locale)
        // With neither place nor time known this is an empty string.
        return listOfNotNull(where, seen).joinToString(" · ")
    }

    /**
     * When, from the server's `captured_at`: how long ago the spot was
     * taken. Empty when the timestamp cannot be parsed.
     */
    fun whenText(
        wire: String,
        now: Long,
        relative: (at: Long, now: Long) -> String = ::relative,
    ): String {
        val instant = AggregateViewModel.parseInstant(wire) ?: return ""
        return relative(instant.toEpochMilli(), now)
    }

    /**
     * How long ago, rendered by the platform for its locale, with a
     * resolution of one minute.
     */
    fun relative(at: Long, now: Long): String =
        DateUtils.getRelativeTimeSpanString(at, now, DateUtils.MINUTE_IN_MILLIS).toString()

    /** Whether any row has a spot that can be focused on. */
    fun hasFreshSpot(rows: List<TrackerRow>): Boolean = rows.any { isFocusable(it) }

    /**
     * Whether a tap should follow somebody: only a fresh spot with both
     * coordinates can be focused on.
     */
    fun isFocusable(row: TrackerRow): Boolean = !row.stale && row.lat != null && row.lon != null

    /**
     * A tap on a card, toggling: on the focused person it clears the focus,
     * on anybody else it moves the focus onto them. A row that cannot be
     * focused leaves the focus as it was.
     */
    fun nextFocus(focused: String?, row: TrackerRow): String? {
        // A tap on an unfocusable row never clears the focus, even when it is the focused person.
        if (!isFocusable(row)) return focused
        return if (focused == row.personId) null else row.personId
    }

    /**
     * What the focus may keep after a fetch: the same person, as long as
     * a row for them is still focusable.
     */
    fun keptFocus(focused: String?, rows: List<TrackerRow>): String? {
        if (focused == null) return null
        // The focus drops when the person is gone, turned stale or lost a coordinate.
        return if (rows.any { it.personId == focused && isFocusable(it) }) focused else null
    }

    /**
     * Which picture a failure leads to:
     *
     * - 404 "nobody is sharing" hides the picture.
     * - 503, or a missing tracker route, means the server does not offer
     *   the tracker.
     * - Anything else says the map is unavailable while the places are
     *   still listed.
     */
    fun pictureFailure(error: Throwable): TrackerPicture {
        // A 404 needs this exact detail; any other 404 falls through to the later checks.
        if (error is ApiError && error.status == 404 && error.detail == NOBODY_IS_SHARING) {
            return TrackerPicture.Hidden
        }
        if (error is ApiError && error.status == 503) {
            return TrackerPicture.Unavailable("This server doesn't show where everyone is yet.")
        }
        // Checked after 503, so a 503 always takes the 503 branch.
        if (LocationSharingApi.routeIsMissing(error)) {
            return TrackerPicture.Unavailable("This server doesn't show where everyone is yet.")
        }
        return TrackerPicture.Unavailable("The map is not available right now. The places are listed below.")
    }

    /** What the screen shows for each state of the roster. */
    fun face(state: TrackerState, home: String): TrackerFace =
        when (state) {
            is TrackerState.Populated -> TrackerFace.Rows(state.rows)
            TrackerState.Empty -> TrackerFace.Note(
                "Nobody in {home} is sharing their location.".replace("{home}", home),
            )
            is TrackerState.Error -> TrackerFace.Error(state.message)
            TrackerState.Unavailable -> TrackerFace.Note(
                "This server doesn't show where everyone is yet.",
            )
            TrackerState.Loading -> TrackerFace.Loading
        }
}
