/*
 * Holds the state for one household calendar event's detail screen and for its add, edit and
 * remove actions, exposing each private MutableStateFlow as a read-only StateFlow. open loads an
 * event and picks a detail phase, and prepareCompose loads attendee choices and calendars before a
 * draft is written. add, save and remove send writes through CalendarsApi and report the outcome
 * twice: as a Boolean return, and through the phase and note flows. Both open and prepareCompose
 * refresh capabilities first, and canManage reads them, so permission checks follow the household
 * loaded last. Every suspending method rethrows CancellationException before catching other
 * exceptions.
 */
package com.zalvazo.screens

import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.ApiError
import com.zalvazo.net.CalendarEvent
import com.zalvazo.net.CalendarsApi
import com.zalvazo.net.EventAttendee
import com.zalvazo.net.HouseholdCalendar
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.calendarErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Event detail and add/edit/remove state for a household calendar event.
 */
class CalendarWriteViewModel(
    val api: CalendarsApi,
    private val households: HouseholdsApi,
) {
    private val _detailPhase = MutableStateFlow<EventDetailPhase>(EventDetailPhase.Loading)
    val detailPhase: StateFlow<EventDetailPhase> = _detailPhase.asStateFlow()

    private val _composePhase = MutableStateFlow<EventComposePhase>(EventComposePhase.Idle)
    val composePhase: StateFlow<EventComposePhase> = _composePhase.asStateFlow()

    private val _event = MutableStateFlow<CalendarEvent?>(null)
    val event: StateFlow<CalendarEvent?> = _event.asStateFlow()

    private val _attendeeChoices = MutableStateFlow<List<EventAttendee>>(emptyList())
    val attendeeChoices: StateFlow<List<EventAttendee>> = _attendeeChoices.asStateFlow()

    /**
     * Set true when either the members call or the groups call fails; attendeeChoices may still
     * hold whatever part did load.
     */
    private val _attendeeLoadError = MutableStateFlow(false)
    val attendeeLoadError: StateFlow<Boolean> = _attendeeLoadError.asStateFlow()

    private val _calendars = MutableStateFlow<List<HouseholdCalendar>>(emptyList())
    val calendars: StateFlow<List<HouseholdCalendar>> = _calendars.asStateFlow()

    /** Null when the caller's capabilities could not be read. */
    private val _capabilities = MutableStateFlow<List<String>?>(null)
    val capabilities: StateFlow<List<String>?> = _capabilities.asStateFlow()

    private val _note = MutableStateFlow("")
    val note: StateFlow<String> = _note.asStateFlow()

    private val _isWriting = MutableStateFlow(false)
    val isWriting: StateFlow<Boolean> = _isWriting.asStateFlow()

    /** Unknown capabilities are treated as permitted; the server still decides. */
    fun canManage(): Boolean {
        // For example, null gives true, and a list holding only "calendar.view" gives false.
        val capabilities = _capabilities.value
        return capabilities == null || capabilities.contains("calendar.manage")
    }

    /**
     * Prefers an owned calendar marked default, then any owned calendar, then null; for [shared
     * default, owned, owned default] it returns the third.
     */
    fun defaultCalendar(): HouseholdCalendar? = _calendars.value.firstOrNull {
        it.ownedByUs && it.isDefault
    } ?: _calendars.value.firstOrNull { it.ownedByUs }

    /**
     * Only calendars with ownedByUs are offered for writing, the same set that defaultCalendar
     * chooses from.
     */
    fun writableCalendars(): List<HouseholdCalendar> = _calendars.value.filter { it.ownedByUs }

    suspend fun open(row: AggregateEvent) {
        // Clears the previous event and note so a stale event is not shown while this one loads.
        _detailPhase.value = EventDetailPhase.Loading
        _event.value = null
        _note.value = ""
        // Runs before find so that canManage at the phase choice reflects this household; it
        // swallows its own failures, so only cancellation can stop open here.
        readCapabilities(row.householdId)
        try {
            val found = api.find(row.householdId, row.id, row.startsAt)
            // Calendars are stored even when the event is missing.
            _calendars.value = found.calendars
            val event = found.event
            if (event == null) {
                _detailPhase.value = EventDetailPhase.Unavailable
                return
            }
            _event.value = event
            // Editing needs both the row's canWrite flag and canManage; unreadable capabilities
            // with canWrite true still give Populated.
            _detailPhase.value = if (row.canWrite && canManage()) {
                EventDetailPhase.Populated
            } else {
                EventDetailPhase.ReadOnly
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiError) {
            _detailPhase.value = when (error.status) {
                // A forbidden response still shows the event area as read-only instead of as an
                // error.
                403 -> EventDetailPhase.ReadOnly
                else -> EventDetailPhase.Error(calendarErrorMessage(error))
            }
        } catch (error: Exception) {
            _detailPhase.value = EventDetailPhase.Error(calendarErrorMessage(error))
        }
    }

    suspend fun prepareCompose(householdId: String) {
        // Resets compose state so that errors, notes and choices from an earlier draft do not
        // carry over.
        _composePhase.value = EventComposePhase.Idle
        _note.value = ""
        _attendeeChoices.value = emptyList()
        _attendeeLoadError.value = false
        readCapabilities(householdId)
        // Members and groups load in separate try blocks, so a failed members call still lets
        // groups be added; members without a personId are skipped.
        val values = buildList {
            try {
                households.members(householdId).forEach { member ->
                    member.personId?.let {
                        add(EventAttendee(personId = it, displayName = member.name))
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                _attendeeLoadError.value = true
            }
            try {
                addAll(households.groups(householdId).map { group ->
                    EventAttendee(groupId = group.id, displayName = group.label)
                })
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                _attendeeLoadError.value = true
            }
        }
        // Attendees are published before calendars load, so they stay set even if the calendars
        // call fails.
        _attendeeChoices.value = values
        try {
            _calendars.value = api.calendars(householdId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Without calendars no draft can be placed, so the list is emptied and the compose
            // phase becomes Error.
            _calendars.value = emptyList()
            _composePhase.value = EventComposePhase.Error(calendarErrorMessage(error))
        }
    }

    private suspend fun readCapabilities(householdId: String) {
        // Any non-cancellation failure stores null, which canManage treats as permitted.
        _capabilities.value = try {
            households.me(householdId).capabilities
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    suspend fun add(draft: EventDraft, calendarId: String, householdId: String): Boolean {
        // A draft that refuses itself sets an Error phase and returns false before any network
        // call or isWriting change.
        draft.refusal()?.let { refusal ->
            _composePhase.value = EventComposePhase.Error(refusal)
            return false
        }
        _composePhase.value = EventComposePhase.Submitting
        _isWriting.value = true
        return try {
            api.add(householdId, calendarId, draft.asNew())
            _composePhase.value = EventComposePhase.Saved
            _note.value = "On the calendar."
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _composePhase.value = EventComposePhase.Error(calendarErrorMessage(error))
            false
        } finally {
            // Runs in finally, so isWriting drops back even when the call fails or is cancelled.
            _isWriting.value = false
        }
    }

    suspend fun save(draft: EventDraft, existing: CalendarEvent): Boolean {
        draft.refusal()?.let { refusal ->
            _composePhase.value = EventComposePhase.Error(refusal)
            return false
        }
        val changes = draft.changes(existing)
        // No changes means success without a network call, with no note and with isWriting
        // untouched.
        if (changes.isEmpty) {
            _composePhase.value = EventComposePhase.Saved
            return true
        }
        _composePhase.value = EventComposePhase.Submitting
        _isWriting.value = true
        return try {
            val updated = api.update(existing.householdId, existing.calendarId, existing.id, changes)
            // The server's returned event replaces the shown one.
            _event.value = updated
            _composePhase.value = EventComposePhase.Saved
            _note.value = "On the calendar."
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _composePhase.value = EventComposePhase.Error(calendarErrorMessage(error))
            false
        } finally {
            _isWriting.value = false
        }
    }

    suspend fun remove(existing: CalendarEvent): Boolean {
        _detailPhase.value = EventDetailPhase.Removing
        _isWriting.value = true
        return try {
            api.remove(existing.householdId, existing.calendarId, existing.id)
            // On success the detail phase stays Removing; leaving the screen is up to the caller.
            _note.value = "Taken off the calendar."
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // On failure the screen returns to Populated, and the note carries
            // calendarErrorMessage's text, built with the given fallback sentence.
            _detailPhase.value = EventDetailPhase.Populated
            _note.value = calendarErrorMessage(
                error,
                "That did not come off. It is still on the calendar.",
            )
            false
        } finally {
            _isWriting.value = false
        }
    }

    /**
     * Lets the caller dismiss a shown note; no other method resets it except open and
     * prepareCompose.
     */
    fun clearNote() {
        _note.value = ""
    }
}
