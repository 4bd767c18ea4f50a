/*
 * Tests the alert and reminder screens against a fresh LiveHome household, whose client and
 * backend every test in the class shares. Reminders are made the way the app makes them, by adding
 * a list item with a due time through ListsApi; the backend then holds them as alerts and rules
 * keyed by that item's id. Each test composes one screen, drives it by visible text, and checks
 * the result on screen, through AlertsApi, or in the backend's alerts and lists state.
 * draftValidity checks ReminderDraft's rules with no UI at all.
 */
package com.zalvazo.screens

import com.zalvazo.waitFor
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListsApi
import com.zalvazo.net.NewList
import com.zalvazo.net.NewListItem
import com.zalvazo.stubs.alerts
import com.zalvazo.stubs.listsState
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Alerts, the hub, delivery preferences and the reminder editor against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class AlertsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Built anew for each test instance, so every test gets its own backend and household; stop
     * tears it down afterwards.
     */
    private val live = LiveHome()
    private val api = AlertsApi(live.client)
    private val home = live.home.id

    @After fun stop() = live.stop()

    /** A list item with a due time: a reminder for the person who added it. */
    private fun reminder(body: String, due: Instant = Instant.now().minusSeconds(60)): String = runBlocking {
        val lists = ListsApi(live.client)
        // Reuses the household's first list and creates Chores only when there is none, so
        // repeated calls put every reminder on one list. The returned item id is what the editor
        // and settings screens open.
        val list = lists.lists(home).firstOrNull()?.id ?: lists.createList(home, NewList("Chores")).id
        lists.add(home, list, NewListItem(body, dueAt = due.toString())).id
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Two past-due reminders give 2 unread; marking all as read has to reach the backend, where
     * every alert then has a readAt.
     */
    @Test fun inboxMarksEverythingRead() {
        reminder("Water the plants")
        reminder("Take the bins out")
        compose.setContent { AlertsScreen(api, home) {} }
        compose.waitFor("2 unread")
        click("Mark all as read")
        compose.waitFor("0 unread")
        assertTrue(live.backend.alerts.alerts.all { it.readAt != null })
    }

    @Test fun detailStopsTheReminderForMeThenDismisses() {
        reminder("Water the plants")
        compose.setContent { AlertsScreen(api, home) {} }
        compose.waitFor("Water the plants")
        click("Water the plants")
        click("Stop reminders for me")
        compose.waitFor("Reminder saved.")
        // Stopping reminders for me affects only the caller: the single reminder remains, now with
        // subscribed false.
        assertFalse(runBlocking { api.reminders(home).single().subscribed })
        click("Dismiss")
        compose.waitFor("You’re all caught up.")
    }

    @Test fun hubShowsEachHomesAlertsAndReminders() {
        reminder("Water the plants")
        // Due in two days, so this one is listed without being unread: the hub shows 1 unread,
        // from the first reminder, and still lists the dentist.
        reminder("Book the dentist", Instant.now().plus(2, ChronoUnit.DAYS))
        val scope = HouseholdScope(ScopeStore(ApplicationProvider.getApplicationContext()))
        val directory = HouseholdDirectory(HouseholdsApi(live.client), scope)
        // The directory is refreshed before composing, so the hub starts with the household
        // already known.
        runBlocking { directory.refresh() }
        compose.setContent { NotificationsHubScreen(scope, directory, live.client, null, {}, {}, {}) }
        compose.waitFor("1 unread")
        compose.waitFor("Book the dentist")
    }

    @Test fun deliveryPreferencesKeepQuietHours() {
        compose.setContent { NotificationPreferencesScreen(api, home) {} }
        compose.waitFor("Invitations")
        click("Invitations")
        // 7:00 does not fit HH:MM while 07:00 does, so the first save is refused with the
        // blank-or-valid message; replacing only the start with 22:30 lets the second save
        // through.
        compose.onNodeWithContentDescription("Start (HH:MM)").performTextInput("7:00")
        compose.onNodeWithContentDescription("End (HH:MM)").performTextInput("07:00")
        click("Save preferences")
        compose.waitFor("Enter valid start and end times, or leave both blank.")
        compose.onNodeWithContentDescription("Start (HH:MM)").performTextReplacement("22:30")
        click("Save preferences")
        compose.waitFor("Preferences saved.")
        val saved = runBlocking { api.preferences(home) }
        // Clicking Invitations turned that delivery off, so the stored preferences read invite
        // false and keep the quiet hours exactly as typed.
        assertEquals(Triple(false, "22:30", "07:00"), Triple(saved.invite, saved.quietHoursStart, saved.quietHoursEnd))
    }

    @Test fun homeSettingsListRemindersAndOpenOne() {
        val id = reminder("Water the plants")
        var opened: String? = null
        val household = runBlocking { HouseholdsApi(live.client).list().single() }
        // The last lambda receives the id of the reminder that was opened, and it has to equal the
        // list item's id that reminder() returned.
        compose.setContent { HouseholdNotificationSettingsScreen(household, live.client, {}) { opened = it } }
        compose.waitFor("Water the plants")
        click("Water the plants")
        assertEquals(id, opened)
    }

    @Test fun editorRepeatsAReminderWeeklyThenRemovesIt() {
        // Due tomorrow, so the editor starts from a future due time.
        val id = reminder("Water the plants", Instant.now().plus(1, ChronoUnit.DAYS))
        var closed = false
        compose.setContent { ReminderEditorScreen(api, home, id) { closed = true } }
        compose.waitFor("Weekly")
        click("Weekly")
        click("Thursday")
        click("Save reminder")
        compose.waitFor("Reminder saved.")
        // The rule is looked up by the item id; its recurrence is a JSON object, and its frequency
        // field is read as a primitive string.
        val rule = live.backend.alerts.rules.getValue(id).recurrence!!
        assertEquals("weekly", (rule["frequency"] as JsonPrimitive).content)
        click("Remove reminder")
        click("Yes, remove it")
        compose.waitUntil(10_000) { closed }
        // Removing the reminder removes the list item itself: no list in the backend still holds
        // that id.
        assertTrue(live.backend.listsState.lists.values.all { list -> list.items.none { it.id == id } })
    }

    @Test fun aToDoListOfTheHouseholdsKindsRepeatsAnItemWeeklyFromItsRow() {
        val lists = ListsApi(live.client)
        val hub = live.aggregate()
        runBlocking {
            // loadTypes has finished before types is read. The household's To-do type is found by
            // its label and has to match exactly one type; hub.load then picks up the new list for
            // listsInScope.
            val made = NewListViewModel(lists).apply { loadTypes(home) }
            made.create(home, "Around the house", made.types.value!!.single { it.label == "To-do" }.id)
            hub.load()
        }
        compose.setContent { ListDetailScreen(hub, hub.listsInScope().single(), "Bobby", lists) }
        compose.onNodeWithContentDescription("Add to this list").performTextInput("Water the plants")
        click("Add")
        compose.waitFor("Add a reminder")
        click("Add a reminder")
        compose.waitFor("Set a due time")
        click("Set a due time")
        click("Weekly")
        click("Wednesday")
        click("Save reminder")
        compose.waitFor("Reminder saved.")
        click("Back")
        // The summary shows Monday and Wednesday although only Wednesday was clicked, so Monday
        // was already selected when the editor opened.
        compose.waitFor("Every week \u00b7 Monday \u00b7 Wednesday")
        compose.waitFor("Edit reminder")
    }

    @Test fun draftValidity() {
        // A weekly draft due at a fixed instant in UTC is valid. Each copy below changes one field
        // to break one rule: no weekdays, both an end date and a count, an interval of 0, or a
        // group audience with no group named.
        val due = Instant.parse("2030-05-01T09:00:00Z").atZone(ZoneId.of("UTC"))
        val draft = ReminderDraft(
            hasDue = true, due = due, originalDue = null, frequency = "weekly", interval = "1",
            weekdays = setOf(3), monthDay = "1", until = "", count = "", audience = ReminderDraft.Audience.ME,
            group = "", people = emptySet(), bypass = false,
        )
        assertTrue(draft.valid)
        assertFalse(draft.copy(weekdays = emptySet()).valid)
        assertFalse(draft.copy(until = "2030-06-01", count = "4").valid)
        assertFalse(draft.copy(interval = "0").valid)
        assertFalse(draft.copy(audience = ReminderDraft.Audience.GROUP).valid)
        // Without a due time the weekdays are not checked, so an empty set is still valid.
        assertTrue(draft.copy(hasDue = false, weekdays = emptySet()).valid)
        // With the ME audience, update makes the id it is given the only subscriber.
        assertEquals(listOf("me"), draft.update("me").subscribers)
    }
}
