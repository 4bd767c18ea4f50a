/*
 * Drives the Home tab's composables and models against a backend started for each test, either the
 * one-account LiveHome or a two-person home built by SamAndAna. The UI tests turn off the main
 * clock's auto-advance and wait through settle, which flushes snapshot writes and steps one frame
 * between checks, so network replies reach the tree in a controlled order. shown matches text or
 * content description, so icon labels count as well as visible words. The year-ahead test uses no
 * UI and calls AheadRead directly. @After stops both backends, and people is set only when a
 * SamAndAna was built.
 */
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
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.AggregateApi
import com.zalvazo.net.CalendarsApi
import com.zalvazo.net.ChatApi
import com.zalvazo.net.HouseholdAddress
import com.zalvazo.net.HouseholdAddressApi
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListsApi
import com.zalvazo.net.NewList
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
    /**
     * JUnit 4 makes a new instance for each test, so each test gets its own backend, account and
     * home from this field.
     */
    private val live = LiveHome()
    private val households = HouseholdsApi(live.client)

    /**
     * Set only by SamAndAna, so stop can shut that second backend too; it stays null in tests that
     * use just live.
     */
    private var people: Homes? = null

    @After fun stop() {
        people?.stop()
        live.stop()
    }

    /**
     * Polls done up to 100 times with a 100 ms sleep between, giving a condition about ten seconds
     * before the AssertionError. Each round pushes pending snapshot writes and advances exactly
     * one frame, since the callers have switched auto-advance off.
     */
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

    /**
     * Returns whether any node matches rather than asserting, so settle can poll it, and a false
     * result never fails the test by itself.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The homes are listed once, before composing, and handed in as they stand. After the address
     * is saved through the API, bumping shownAgain changes the key, so HomeWeather is torn down
     * and composed afresh and can pick up the saved address. The final wait needs both the weather
     * heading naming the home and the add prompt gone.
     */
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
        // Written outside composition; the next settle round sends the apply notification that
        // lets the key change recompose.
        shownAgain = 1
        settle { shown("Weather, Maple Street, ", substring = true) && !shown("Add an address") }
    }

    /** Sam's home with Ana in it, Sam introduced, and Sam's Home tab model as MainActivity builds it. */
    private inner class SamAndAna {
        val homes = Homes().also { people = it }
        val sam = homes.Person("Sam")
        val ana = homes.Person("Ana")
        /**
         * ana joins through an invite code that sam mints, so the home holds two members and each
         * can act through a separate client.
         */
        val home = sam.makes("Maple Street").also { ana.joins(it, sam) }
        /**
         * Built from sam's own household API and store, an AggregateApi on the same client, and a
         * HouseholdScope saved in the app context.
         */
        val model = HomeViewModel(sam.api, sam.store, AggregateApi(sam.client), null, HouseholdScope(ScopeStore(homes.context)))

        init {
            // Runs at construction, so the home is marked onboarded for sam before any test shows
            // a screen.
            runBlocking { sam.api.setOnboarded(home.id, true) }
        }

        fun show() {
            // Auto-advance goes off before setContent, so nothing moves until settle steps frames.
            compose.mainClock.autoAdvance = false
            compose.setContent { HomeScreen(model, sam.api, sam.store) }
        }
    }

    @Test fun theGlanceGreetsAndOpensAFavouriteListAndTheNextEvent() {
        val at = SamAndAna()
        runBlocking {
            val lists = ListsApi(at.sam.client)
            // Creates the list and marks it favourite in one step, using the id the create call
            // returns.
            lists.setFavorite(at.home.id, lists.createList(at.home.id, NewList("Groceries")).id, true)
            val calendars = CalendarsApi(at.sam.client)
            // One day after now, so the event lies ahead of the moment the screen loads.
            val starts = Instant.now().plus(Duration.ofDays(1))
            calendars.add(at.home.id, calendars.calendars(at.home.id).first().id, NewCalendarEvent("Dentist", starts.toString(), null, false, null, null, emptyList()))
        }
        at.show()
        // All three must show together: the greeting fragment, the favourite list and the event.
        settle { shown(", Sam.", substring = true) && shown("Groceries") && shown("Dentist", substring = true) }
        // No recogniser runs under this host, so the mic that speaks in My Personal Space is not offered.
        assertEquals(false, shown("Speak in My Personal Space"))
        // The list may sit below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithText("Groceries").performScrollTo().performClick()
        // A Close control appearing is what this test takes as the list having opened.
        settle { shown("Close") }
    }

    @Test fun theBellCountsWhatIsUnread() {
        val at = SamAndAna()
        runBlocking {
            // ana opens the thread and sends into it, so for sam the message is someone else's and
            // counts as unread.
            val thread = ChatApi(at.ana.client).openThread(at.home.id, title = "Dinner")
            ChatApi(at.ana.client).send(at.home.id, thread.id, "Pasta tonight?", "c1")
        }
        at.show()
        settle { shown("1 unread") }
    }

    @Test fun speakingInMyPersonalSpaceOpensItsPrivateThread() {
        val at = SamAndAna()
        val personal = at.sam.makes("My Personal Space")
        // Marks the new home personal by writing the backend's household entry directly while
        // holding the backend's monitor; getValue throws if the id is absent.
        synchronized(at.homes.backend) { at.homes.backend.households.getValue(personal.id).personal = true }
        compose.mainClock.autoAdvance = false
        // available is passed as true directly, so the entry is shown even though no recogniser
        // runs here.
        compose.setContent { PersonalDictationEntry(at.sam.api, at.sam.store, available = true, onBack = {}) }
        settle { shown("Thread access") }
        // single fails the test if the personal home has no thread or more than one.
        val thread = runBlocking { ChatApi(at.sam.client).threads(personal.id) }.single()
        assertEquals(Triple("direct", "private", "My Personal Space"), Triple(thread.kind, thread.visibility, thread.title))
    }

    /**
     * Wrapped in runBlocking because it makes suspend calls and composes nothing.
     */
    @Test fun theYearAheadHoldsOnlyWhileEveryHomeIsReadAndNoCalendarChanged() = runBlocking {
        val zone = ZoneId.systemDefault()
        // Midnight today in the default zone is the reference instant, and the event is placed 40
        // days after it.
        val midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant()
        val calendars = CalendarsApi(live.client)
        val calendar = calendars.calendars(live.home.id).first()
        val starts = midnight.plus(Duration.ofDays(40))
        calendars.add(live.home.id, calendar.id, NewCalendarEvent("Passport", starts.toString(), null, false, null, null, emptyList()))
        val ahead = AheadRead()
        ahead.load(listOf(live.home), midnight, calendars)

        // The ids asked for are the ones loaded, so the cached read answers with the one event.
        assertEquals(listOf("Passport"), ahead.events(listOf(live.home.id), midnight, null)?.map { it.title })
        // Asking about a home that was never loaded gives null instead of a partial answer.
        assertNull(ahead.events(listOf(live.home.id, "elsewhere"), midnight, null))
        // Called on AheadRead itself, not on the instance, yet it makes this instance's earlier
        // read answer null.
        AheadRead.eventsChanged()
        assertNull(ahead.events(listOf(live.home.id), midnight, null))
        ahead.load(listOf(live.home), midnight, calendars)
        // After a fresh load, passing an AheadWeek with no events and epoch bounds still yields
        // exactly one event.
        assertEquals(1, ahead.events(listOf(live.home.id), midnight, AheadWeek(emptyList(), Instant.EPOCH, Instant.EPOCH))?.size)
    }
}
