/*
 * Checks the assistant tab's aggregate model after LiveHome's home gets a list with two items: one
 * list in scope, two open items, and nothing on the calendar for the coming week.
 */
package com.zalvazo.screens

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.ListsApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class HubTest {
    private val live = LiveHome()

    @After fun stop() = live.stop()

    @Test fun cardsSummariseWhatIsInScope() = runBlocking {
        val lists = ListsApi(live.client)
        NewListViewModel(lists).create(live.home.id, "Shopping", null)
        val hub = live.aggregate()
        hub.load()
        val list = hub.listsInScope().single()
        ListItemsViewModel(lists, live.home.id, list.id, list.canWrite).apply { add("Eggs"); add("Bread") }
        // Loaded again because the items were added after the first load, which was used only to
        // find the list.
        hub.load()
        assertEquals(AggregatePhase.Populated, hub.phase.value)
        assertEquals(1 to 2, hub.listsInScope().size to hub.openItemCount())
        assertEquals("Nothing in the next 7 days", hub.nextUpBrief().first)
    }
}
