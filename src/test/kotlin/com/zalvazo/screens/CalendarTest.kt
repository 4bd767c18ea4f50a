/*
 * Runs the calendar view-models against a LiveHome household under Robolectric without composing
 * any UI. One test adds an event, finds it again through the aggregate hub, then opens, renames
 * and removes it; the other creates a subscription feed link and deactivates it. Each step is a
 * suspend call inside runBlocking, so each state is read after its request has finished.
 */
package com.zalvazo.screens

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.CalendarsApi
import com.zalvazo.net.HouseholdsApi
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class CalendarTest {
    private val live = LiveHome()
    private val calendars = CalendarWriteViewModel(CalendarsApi(live.client), HouseholdsApi(live.client))

    @After fun stop() = live.stop()

    @Test fun addAnEventThenOpenChangeAndRemoveIt() = runBlocking {
        // Called before add so that defaultCalendar() below has a calendar; the !! fails the test
        // if it has none.
        calendars.prepareCompose(live.home.id)
        // Two days ahead, so the event is still upcoming and shows in hub.upcoming.
        val starts = OffsetDateTime.now(ZoneOffset.UTC).plusDays(2).withNano(0)
        val draft = EventDraft(title = "Dentist", starts = starts)
        assertTrue(calendars.add(draft, calendars.defaultCalendar()!!.id, live.home.id))

        val hub = live.aggregate()
        hub.load()
        val row = hub.eventsInScope().single()
        assertEquals("Dentist", hub.upcoming().single().event.title)
        // open loads the row's event into calendars.event and sets the detail phase that save and
        // remove then work from.
        calendars.open(row)
        assertEquals(EventDetailPhase.Populated, calendars.detailPhase.value)
        assertTrue(calendars.save(draft.copy(title = "Dentist, Dr Ames"), calendars.event.value!!))
        assertEquals("Dentist, Dr Ames", calendars.event.value!!.title)
        assertTrue(calendars.remove(calendars.event.value!!))
        // afterWrite updates the hub after the removal, so eventsInScope comes back empty.
        hub.afterWrite()
        assertTrue(hub.eventsInScope().isEmpty())
    }

    @Test fun makeAFeedLinkThenDeactivateIt() = runBlocking {
        val feed = CalendarSubscribeViewModel(live.home, CalendarsApi(live.client))
        feed.load()
        assertEquals(CalendarSubscribeState.None, feed.state.value)
        feed.startNew()
        feed.setDraftLabel("Work laptop")
        feed.create()
        val made = feed.state.value as CalendarSubscribeState.Created
        assertTrue(made.link.webcal!!.startsWith("webcal://"))
        feed.finishCreated()
        feed.askToDeactivate(made.link.id)
        feed.deactivate(made.link.id)
        feed.load()
        assertEquals(CalendarSubscribeState.None, feed.state.value)
    }
}
