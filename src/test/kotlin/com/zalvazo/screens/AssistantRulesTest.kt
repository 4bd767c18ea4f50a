/*
 * Checks pure rules of the aggregate and calendar view-models on plain JUnit with no Android
 * runner: counting a shared event once, choosing upcoming events by calendar day, and refusing an
 * event that ends before it starts without sending any request.
 */
package com.zalvazo.screens

import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.ApiClient
import com.zalvazo.net.CalendarsApi
import com.zalvazo.net.HouseholdsApi
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AssistantRulesTest {
    private fun event(id: String, home: String, shared: Boolean, startsAt: String = "2030-01-01T10:00:00Z") =
        AggregateEvent(id = id, householdId = home, household = home, shared = shared, title = id, startsAt = startsAt)

    @Test fun aSharedEventCountsOnceUnderTheHomeThatOwnsIt() {
        // Event a appears in B marked shared and in A unshared; the result keeps a single a, under
        // A, plus B's own b, and lists A before B.
        val once = AggregateViewModel.oncePerEvent(listOf(event("a", "B", true), event("b", "B", false), event("a", "A", false)))
        assertEquals(listOf("A", "B"), once.map { it.householdId })
    }

    @Test fun nextUpCountsCalendarDaysAndDropsWhatIsOver() {
        // At 23:30 UTC an event at 00:15 the next day is only 45 minutes away but falls on the
        // next calendar date, so it reads Tomorrow; the 09:00 event is already over and is
        // dropped.
        val now = Instant.parse("2030-01-01T23:30:00Z")
        val rows = AggregateViewModel.nextUp(
            listOf(event("past", "A", false, "2030-01-01T09:00:00Z"), event("soon", "A", false, "2030-01-02T00:15:00Z")),
            now, ZoneOffset.UTC, Locale.US,
        )
        assertEquals(listOf("soon"), rows.map { it.event.id })
        assertEquals("Tomorrow", rows.single().`when`.substringBefore(' '))
    }

    @Test fun aDraftEndingBeforeItStartsIsRefusedBeforeAnyRequest() = runBlocking {
        // No server answers on this address: a request would fail with a connection error instead.
        val client = ApiClient("http://127.0.0.1:9")
        val model = CalendarWriteViewModel(CalendarsApi(client), HouseholdsApi(client))
        val draft = EventDraft(title = "Swim", hasEnd = true)
        // add returns false and sets the compose phase to this error before any request; a request
        // would have failed with a connection error instead.
        assertFalse(model.add(draft.copy(ends = draft.starts.minusHours(1)), "cal", "home"))
        assertEquals(EventComposePhase.Error("An event cannot end before it starts."), model.composePhase.value)
    }
}
