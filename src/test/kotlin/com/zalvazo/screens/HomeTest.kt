package com.zalvazo.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.CalendarsApi
import com.zalvazo.net.HouseholdAddress
import com.zalvazo.net.HouseholdAddressApi
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.NewCalendarEvent
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    @get:Rule val compose = createComposeRule()
    private val live = LiveHome()
    private val households = HouseholdsApi(live.client)

    @After fun stop() = live.stop()

    private fun settle(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            Thread.sleep(100)
            // State written where a network call resumed reaches the screen as it would on a device.
            Snapshot.sendApplyNotifications()
            compose.mainClock.advanceTimeByFrame()
        }
        throw AssertionError("still waiting")
    }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).fetchSemanticsNodes().isNotEmpty()

    @Test fun addAnAddressFromTheWeatherThenSeeTheForecast() {
        val homes = runBlocking { households.list() }
        var shownAgain by mutableStateOf(0)
        // The clock runs by hand, so the once-a-second tick and the minute's poll wait their turn.
        compose.mainClock.autoAdvance = false
        compose.setContent { key(shownAgain) { HomeWeather(live.client, homes) } }
        settle { shown("Add an address") }
        compose.onNodeWithText("Add an address").performClick()
        settle { shown("Household address") }
        // Saved as the address editor saves it; the home then comes back to the screen.
        runBlocking { HouseholdAddressApi(live.client).save(live.home.id, HouseholdAddress(locality = "Lisbon")) }
        shownAgain = 1
        settle { shown("Weather, Maple Street, ", substring = true) && !shown("Add an address") }
    }

    @Test fun theYearAheadHoldsOnlyWhileEveryHomeIsReadAndNoCalendarChanged() = runBlocking {
        val zone = ZoneId.systemDefault()
        val midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant()
        val calendars = CalendarsApi(live.client)
        val calendar = calendars.calendars(live.home.id).first()
        val starts = midnight.plus(Duration.ofDays(40))
        calendars.add(live.home.id, calendar.id, NewCalendarEvent("Passport", starts.toString(), null, false, null, null, emptyList()))
        val ahead = AheadRead()
        ahead.load(listOf(live.home), midnight, calendars)

        assertEquals(listOf("Passport"), ahead.events(listOf(live.home.id), midnight, null)?.map { it.title })
        assertNull(ahead.events(listOf(live.home.id, "elsewhere"), midnight, null))
        AheadRead.eventsChanged()
        assertNull(ahead.events(listOf(live.home.id), midnight, null))
        ahead.load(listOf(live.home), midnight, calendars)
        assertEquals(1, ahead.events(listOf(live.home.id), midnight, AheadWeek(emptyList(), Instant.EPOCH, Instant.EPOCH))?.size)
    }
}
