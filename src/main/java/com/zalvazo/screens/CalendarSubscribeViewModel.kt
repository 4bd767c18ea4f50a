package com.zalvazo.screens

import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.ApiError
import com.zalvazo.net.CalendarFeedLink
import com.zalvazo.net.CalendarFeedToken
import com.zalvazo.net.CalendarsApi
import com.zalvazo.net.ChatApi
import com.zalvazo.net.HouseholdCalendar
import com.zalvazo.net.calendarErrorMessage
import com.zalvazo.net.feedTokens
import com.zalvazo.net.mintFeedToken
import com.zalvazo.net.revokeFeedToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A household's standing calendar links, and the one-time reveal of a link the
 * moment it is made.
 *
 * This screen lists the household's calendars and works from the one that
 * belongs to us, because minting goes into a specific calendar. A household that
 * is not publishing yet is shown that plainly instead of a prompt to make a link
 * pointing at nothing.
 *
 * The plaintext URL of a new link is held only in this view model's state, and
 * settling the reveal lists the links without it.
 */
class CalendarSubscribeViewModel(
    val home: AggregateHousehold,
    private val api: CalendarsApi,
) {
    private val _state = MutableStateFlow<CalendarSubscribeState>(CalendarSubscribeState.Loading)
    val state: StateFlow<CalendarSubscribeState> = _state.asStateFlow()

    private val _note = MutableStateFlow("")
    val note: StateFlow<String> = _note.asStateFlow()

    private val _isWorking = MutableStateFlow(false)
    val isWorking: StateFlow<Boolean> = _isWorking.asStateFlow()

    private val _draftLabel = MutableStateFlow("")
    val draftLabel: StateFlow<String> = _draftLabel.asStateFlow()

    private val _confirming = MutableStateFlow<String?>(null)
    val confirming: StateFlow<String?> = _confirming.asStateFlow()

    /** Server-reported cap on live links per calendar, once listed. Null until then. */
    private val _limit = MutableStateFlow<Int?>(null)
    val limit: StateFlow<Int?> = _limit.asStateFlow()

    var calendar: HouseholdCalendar? = null
        private set

    /**
     * Whether the calendar already holds as many live links as the server allows.
     * It reads the live state rather than holding a flag because the count already
     * lives in [state]. Treats an unreported limit as not full.
     */
    val isFull: Boolean
        get() {
            val limit = _limit.value ?: return false
            // For example, with a limit of 5, five live links count as full, and so do six.
            return _state.value.tokens.size >= limit
        }

    suspend fun load() {
        _state.value = CalendarSubscribeState.Loading
        _note.value = ""
        // Reloading discards any pending deactivation, because its id may no longer be in the
        // list.
        _confirming.value = null
        try {
            val cleaned = publishable(api.calendars(home.id))
                ?: run {
                    _state.value = CalendarSubscribeState.Error("This household has no calendar yet")
                    return
                }
            calendar = cleaned
            val list = api.feedTokens(home.id, cleaned.id)
            _limit.value = list.limit
            _state.value = listed(list.feeds)
        } catch (e: ApiError) {
            // A 403 means this account may not manage links, and a missing route means the server
            // has no such feature. Both get their own screens instead of the generic error.
            _state.value = if (e.status == FORBIDDEN) CalendarSubscribeState.Refused
            else if (ChatApi.routeIsMissing(e)) CalendarSubscribeState.Unavailable
            else CalendarSubscribeState.Error(calendarErrorMessage(e))
        } catch (e: CancellationException) {
            // Cancellation has to propagate. Without this clause the broad Exception catch below
            // would swallow it and write an error state for a cancelled load.
            throw e
        } catch (e: Exception) {
            _state.value = CalendarSubscribeState.Error(calendarErrorMessage(e))
        }
    }

    fun setDraftLabel(value: String) {
        _draftLabel.value = value
    }

    /** Opens the naming step, unless the account has already made its last link. */
    fun startNew() {
        _note.value = ""
        _confirming.value = null
        // The check comes before any state change, so a full calendar keeps its current panel and
        // only gains the note.
        if (isFull) {
            _note.value = atLimitNote()
            return
        }
        val now = _state.value
        val tokens = when (now) {
            CalendarSubscribeState.None -> now.tokens
            is CalendarSubscribeState.Linked -> now.tokens
            is CalendarSubscribeState.Created -> now.tokens
            else -> return
        }
        _draftLabel.value = ""
        _state.value = CalendarSubscribeState.Naming(tokens)
    }

    fun cancelNew() {
        val now = _state.value as? CalendarSubscribeState.Naming ?: return
        _draftLabel.value = ""
        _state.value = listed(now.tokens)
    }

    suspend fun create() {
        val cleaned = calendar ?: return
        val now = _state.value as? CalendarSubscribeState.Naming ?: return
        _isWorking.value = true
        try {
            // A blank or whitespace-only label is sent as null, not as an empty string.
            val label = _draftLabel.value.trim().ifEmpty { null }
            try {
                val link = api.mintFeedToken(home.id, cleaned.id, label)
                _draftLabel.value = ""
                _note.value = ""
                // The new link goes first in the list. Counting it makes isFull true straight away
                // if this link used the last slot.
                _state.value = CalendarSubscribeState.Created(link, listOf(token(link)) + now.tokens)
            } catch (e: ApiError) {
                when (e.status) {
                    FORBIDDEN -> _state.value = CalendarSubscribeState.Refused
                    // A conflict means the limit was reached: reread from the
                    // server before deciding which note to show.
                    CONFLICT -> {
                        // reread puts the fresh list into Naming state, so the isFull check on the
                        // next line counts the server's current links, not the stale ones.
                        reread()
                        _note.value = if (isFull) atLimitNote()
                        else "That did not go through. Nothing about the links changed."
                    }
                    else -> _note.value = "That did not go through. Nothing about the links changed."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _note.value = "That did not go through. Nothing about the links changed."
            }
        } finally {
            // This runs on every exit, including cancellation, so the working flag cannot stay
            // stuck on.
            _isWorking.value = false
        }
    }

    /**
     * Settles the one-time reveal. It lists the links rather than leaving the
     * plaintext showing indefinitely.
     */
    fun finishCreated() {
        val now = _state.value as? CalendarSubscribeState.Created ?: return
        _state.value = listed(now.tokens)
    }

    fun askToDeactivate(id: String) {
        _note.value = ""
        _confirming.value = id
    }

    fun keep() {
        _confirming.value = null
    }

    suspend fun deactivate(id: String) {
        val cleaned = calendar ?: return
        // Only the id the user confirmed is revoked. A stale or different id does nothing.
        if (_confirming.value != id) return
        _isWorking.value = true
        try {
            var done = false
            try {
                api.revokeFeedToken(home.id, cleaned.id, id)
                done = true
            } catch (e: ApiError) {
                // Already gone is the outcome asked for, so 404 counts as done.
                when (e.status) {
                    FORBIDDEN -> {
                        _confirming.value = null
                        _state.value = CalendarSubscribeState.Refused
                    }
                    404 -> done = true
                    else -> {
                        _confirming.value = null
                        _note.value = "That did not go through. Nothing about the links changed."
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _confirming.value = null
                _note.value = "That did not go through. Nothing about the links changed."
            }

            // A 404 also lands here, so the row is removed locally even though the server had
            // nothing left to revoke.
            if (done) {
                _confirming.value = null
                val now = _state.value
                val remaining = now.tokens.filterNot { it.id == id }
                _state.value = when {
                    // Revoking the very link being revealed ends the reveal, because its URL no
                    // longer works. Revoking any other link keeps the reveal and just drops that
                    // row.
                    now is CalendarSubscribeState.Created && now.link.id != id ->
                        CalendarSubscribeState.Created(now.link, remaining)
                    now is CalendarSubscribeState.Naming ->
                        CalendarSubscribeState.Naming(remaining)
                    else -> listed(remaining)
                }
                _note.value = "That link has stopped working. The others still work."
            }
        } finally {
            _isWorking.value = false
        }
    }

    fun clearNote() {
        _note.value = ""
    }

    /**
     * Both callers check isFull first, and isFull is false while the limit is null, so the
     * fallback 0 is not reached through them.
     */
    private fun atLimitNote(): String =
        "This calendar has ${_limit.value ?: 0} live links, the most it can hold. " +
            "Deactivate one to make another."

    private suspend fun reread() {
        val cleaned = calendar ?: return
        try {
            val list = api.feedTokens(home.id, cleaned.id)
            _limit.value = list.limit
            _state.value = CalendarSubscribeState.Naming(list.feeds)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Leave the panel as it was; the caller already shows the backstop note.
        }
    }

    companion object {
        const val FORBIDDEN = 403
        const val CONFLICT = 409

        /**
         * The one calendar these links can go into: one of ours, preferring the
         * default.
         */
        fun publishable(calendars: List<HouseholdCalendar>): HouseholdCalendar? {
            val ours = calendars.filter { it.ownedByUs }
            // For example, if A is ours, B is ours and default, and C is not ours, this returns B.
            // Without B it returns A. With only C it returns null.
            return ours.firstOrNull { it.isDefault } ?: ours.firstOrNull()
        }

        private fun listed(tokens: List<CalendarFeedToken>): CalendarSubscribeState =
            if (tokens.isEmpty()) CalendarSubscribeState.None
            else CalendarSubscribeState.Linked(tokens)

        /** A freshly minted link, shaped for the shared list row. */
        fun token(link: CalendarFeedLink): CalendarFeedToken =
            CalendarFeedToken(
                link.id,
                link.label,
                // The server's own hint when it sends one, else one derived from the URL.
                link.hint ?: hint(link.url),
                null,
                createdAt = link.createdAt,
                revoked = false,
            )

        /**
         * The hint derived from a link's URL: the last four characters before
         * the ".ics" suffix.
         */
        fun hint(url: String): String = url.removeSuffix(".ics").takeLast(4)
    }
}
