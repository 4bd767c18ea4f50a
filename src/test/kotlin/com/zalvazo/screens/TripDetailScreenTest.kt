/*
 * Seeds a two-day trip with one item and one stop through TripsApi on the LiveHome client, then
 * renders TripDetailScreen under Robolectric and checks that the title, the item and the assistant
 * prompt appear and that a stop comes off only after its confirmation dialog.
 */
package com.zalvazo.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.Household
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.NewItineraryItem
import com.zalvazo.net.NewStop
import com.zalvazo.net.NewTrip
import com.zalvazo.net.TripsApi
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TripDetailScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * A new LiveHome per test instance, ended by stop() after each test.
     */
    private val live = LiveHome()

    @After fun stop() = live.stop()

    @Test fun theTripShowsItsDaysAndAStopComesOffAfterAConfirm() {
        val api = TripsApi(live.client)
        val home = live.home.let { Household(it.id, it.name, it.role) }
        // Starting three days out, the trip runs from start to the next day, and the ferry is put
        // on its first day.
        val start = LocalDate.now().plusDays(3)
        // The trip, item and stop are written before setContent, so the screen's first load can
        // already find them.
        val trip = runBlocking {
            api.plan(home.id, NewTrip("Coast", start.toString(), start.plusDays(1).toString(), "UTC")).also {
                api.addItem(home.id, it.id, NewItineraryItem("Ferry", kind = "travel", onDate = start.toString()))
                api.addStop(home.id, it.id, NewStop("Lighthouse"))
            }
        }
        compose.setContent {
            TripDetailScreen(home, trip.id, api, HouseholdsApi(live.client), AlertsApi(live.client), "Bobby", onRemoved = {})
        }
        // The screen fills in on its own time, so the test waits up to ten seconds for the title
        // before asserting anything.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Coast").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Ferry").assertExists()
        compose.onNodeWithText("Plan this trip with Bobby").assertExists()
        // This press only opens the dialog, which names the stop in its question.
        compose.onNodeWithText("Take this stop off").performScrollTo().performClick()
        compose.onNode(hasText("Take Lighthouse off the route?")).assertExists()
        // Once the dialog is open, two nodes carry this label, so the isDialog ancestor match
        // picks the dialog's button.
        compose.onNode(hasText("Take this stop off") and hasAnyAncestor(isDialog())).performClick()
        // The stop's name leaving the tree is what shows that the removal went through.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Lighthouse").fetchSemanticsNodes().isEmpty() }
    }
}
