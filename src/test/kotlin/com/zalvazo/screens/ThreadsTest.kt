/*
 * Covers the chat thread screens against LiveHome's backend through ChatApi and HouseholdsApi: the
 * list, new threads, settings, subthreads, linked lists, categories and the assistant entry. Tests
 * seed data through the APIs, build view-models directly or compose the whole ThreadsSurface, and
 * drive the UI with the compose rule. Afterwards they read back what the server holds. Network
 * calls resume off the test thread, so settle polls for up to ten seconds, flushing snapshot
 * writes and idling Compose between checks. Messages are posted through live.backend.post while
 * holding the backend's monitor, from the test's own thread.
 */
package com.zalvazo.screens

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.AssistantSubject
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PreferencesActiveHouseholdStore
import com.zalvazo.net.ThreadCategoriesApi
import com.zalvazo.net.ThreadListsApi
import com.zalvazo.generated.Copy
import com.zalvazo.stubs.listsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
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
class ThreadsTest {
    @get:Rule val compose = createComposeRule()
    private val live = LiveHome()
    private val chat = ChatApi(live.client)
    private val households = HouseholdsApi(live.client)

    @After fun stop() = live.stop()

    /**
     * The HouseholdScope and the HouseholdDirectory share one ScopeStore, so the directory reads
     * the same scope the model sets.
     */
    private fun threads(): ThreadsViewModel {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val scope = HouseholdScope(ScopeStore(context))
        return ThreadsViewModel(households, chat, PreferencesActiveHouseholdStore(context), scope, HouseholdDirectory(households, scope))
    }

    /**
     * Reads the home back through the households API, so tests use the server's record of it, role
     * included.
     */
    private fun home(): Household = runBlocking { households.list().single { it.id == live.home.id } }

    /** Lets the main looper run the app's coroutines until [done], for up to ten seconds. */
    private fun settle(done: () -> Boolean) {
        // 100 rounds of 100 ms give the ten seconds. The condition is checked before each sleep,
        // so an already-true condition returns at once; after the last round the method throws
        // without checking again.
        repeat(100) {
            if (done()) return
            Thread.sleep(100)
            // State written where a network call resumed reaches the screen as it would on a device.
            Snapshot.sendApplyNotifications()
            compose.waitForIdle()
        }
        throw AssertionError("still waiting")
    }

    /**
     * Casts to Populated, so it throws if the list has not loaded.
     */
    private fun titles(model: ThreadsViewModel) = (model.state.value as ThreadsState.Populated).threads.map(::threadTitle)

    @Test fun startAThreadAndFindItInTheList() {
        val model = threads()
        runBlocking { model.load() }
        var opened: ChatThreadSummary? = null
        compose.setContent {
            var sheet by remember { mutableStateOf(true) }
            // onOpened records the thread and hides the sheet, so the list composed next is the
            // one the Garden assertion reads.
            if (sheet) NewThreadSheet(model, onOpened = { opened = it; sheet = false }, onBack = {})
            else ThreadsScreen(model, {}, { _, _ -> }, {})
        }
        compose.onNodeWithContentDescription("What is it about").performTextInput("Garden")
        compose.onNodeWithText("Only when mentioned").performScrollTo().performClick()
        compose.onNodeWithText("Open it").performScrollTo().performClick()
        // The sheet is gone once no "Open it" node remains.
        settle { compose.onAllNodes(hasText("Open it")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Garden").assertExists()
        val stored = runBlocking { chat.threads(live.home.id) }.single()
        // Choosing "Only when mentioned" must be stored as bobbyMode "mentioned".
        assertEquals("Garden" to "mentioned", stored.title to stored.bobbyMode)
        // The thread opened carries what the server holds: its access and its one member.
        assertEquals("public" to 1, opened?.visibility to opened?.members?.size)
    }

    @Test fun browseAcrossHomesEnterOneAndHearANewMessage() {
        val cabin = runBlocking { households.create("Cabin") }
        runBlocking { chat.openThread(live.home.id, title = "Groceries") }
        val trip = runBlocking { chat.openThread(cabin.id, title = "Trip") }
        val model = threads()
        runBlocking { model.load() }
        var opened: Pair<String, String>? = null
        compose.setContent { ThreadsScreen(model, {}, { home, thread -> opened = home.name to thread.id }, { model.enter(it) }) }
        // Home and Cabin each hold one thread, so the list spans two households.
        compose.onNodeWithText("Threads in 2 households").assertExists()
        compose.onNodeWithText("Trip").performClick()
        // Tapping a thread from another household passes that household and the thread's id to the
        // open callback.
        assertEquals("Cabin" to trip.id, opened)
        runBlocking { model.load() }
        // After the reload the list holds only the Cabin thread.
        assertEquals(listOf("Trip"), titles(model))

        val listening = CoroutineScope(Dispatchers.IO)
        model.listen(listening)
        // Posts up to 40 times, 250 ms apart, because the listener may not be subscribed when the
        // first post lands; any() stops at the first round whose preview matches.
        val heard = (1..40).any {
            synchronized(live.backend) { live.backend.post(live.backend.households.getValue(cabin.id), trip.id, "assistant", null, "Pack the boots") }
            Thread.sleep(250)
            (model.state.value as ThreadsState.Populated).threads.single().lastMessage?.preview == "Pack the boots"
        }
        // Cancelling the IO scope ends the listener before the assertion.
        listening.cancel()
        assertEquals(true, heard)
    }

    @Test fun renameAThreadAndMakeItPrivateInItsSettings() {
        val made = runBlocking { chat.openThread(live.home.id, title = "Groceries") }
        // ChatThreadSummary.made wraps the new thread as "public", its access before the change
        // below.
        val settings = ThreadSettingsViewModel(home(), ChatThreadSummary.made(made, "public"), chat, "Bobby")
        compose.setContent { ThreadSettingsScreen(settings, onBack = {}) }
        compose.onNodeWithContentDescription("Thread name").performTextClearance()
        compose.onNodeWithContentDescription("Thread name").performTextInput("Weekly shop")
        compose.onNodeWithText("Only the people in it").performScrollTo().performClick()
        compose.onNodeWithText("Save changes").performScrollTo().performClick()
        settle { settings.state.value == ThreadSettingsState.Saved }
        val stored = runBlocking { chat.threads(live.home.id) }.single()
        assertEquals("Weekly shop" to "private", stored.title to stored.visibility)
        // deleteConversation returns true and leaves the home with no threads.
        assertEquals(true, runBlocking { settings.deleteConversation() })
        assertEquals(emptyList<ChatThreadSummary>(), runBlocking { chat.threads(live.home.id) })
    }

    @Test fun theAssistantEntryRemembersTheChosenThreadAndForgetsAGoneOne() = runBlocking {
        val list = ThreadListsApi(live.client).create(live.home.id, "Groceries")
        chat.openThread(live.home.id, title = "General")
        val plan = chat.openThread(live.home.id, title = "Meal plan")
        val subject = AssistantSubject.ListOf(list)
        // Each call builds a fresh model, so what a later one loads shows only what an earlier one
        // saved.
        fun entry() = AssistantEntryModel(subject, AssistantDoor.live(home(), subject, live.client))

        val first = entry().apply { load() }
        // With nothing chosen yet, the entry opens General.
        assertEquals("General", first.current.value?.title)
        first.choose(first.threads.value.single { it.id == plan.id })
        assertEquals(AssistantEntryModel.Kept.REMEMBERED, first.kept.value)
        // A fresh model loads the chosen thread, so choosing it kept the choice outside the first
        // model.
        assertEquals(plan.id, entry().apply { load() }.current.value?.id)

        // A remembered thread that is gone yields to General, and the stale binding is cleared.
        chat.deleteThread(live.home.id, plan.id)
        assertEquals("General", entry().apply { load() }.current.value?.title)
        // The list's threadId is read under the backend's monitor and must now be null.
        assertNull(synchronized(live.backend) { live.backend.listsState.lists.getValue(list).threadId })
    }

    @Test fun theAssistantEntryLeavesTheOldConversationWhenTheHouseholdChanges() {
        runBlocking { chat.openThread(live.home.id, title = "General") }
        var household by mutableStateOf(home())
        // household is snapshot state, so assigning it below recomposes AssistantEntry with the
        // new value.
        compose.setContent { AssistantEntry(household, households, "", "Close") {} }
        settle { shown("In General") }
        // A household this backend does not know: its threads fail to load.
        household = household.copy(id = "elsewhere")
        settle { shown("That did not load.") }
    }

    /** A loaded conversation of a new thread in the home, as the threads surface builds one. */
    private fun conversation(title: String): ConversationViewModel = runBlocking {
        val made = chat.openThread(live.home.id, title = title)
        val store = PreferencesActiveHouseholdStore(ApplicationProvider.getApplicationContext())
        // The summary is taken from the server's thread list rather than from the openThread
        // result, and load() runs before the model is returned.
        ConversationViewModel(home(), chat.threads(live.home.id).single { it.id == made.id }, households, chat, store).also { it.load() }
    }

    /**
     * Posts as the assistant straight into the backend while holding its monitor, without going
     * through the client.
     */
    private fun post(threadId: String, body: String) = synchronized(live.backend) {
        live.backend.post(live.backend.households.getValue(live.home.id), threadId, "assistant", null, body)
    }

    /**
     * Matches visible text or a content description, so a labelled icon also counts as shown.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun openAThreadThenSwitchItsAccessAndSeeWhoMayAsk() {
        runBlocking { chat.openThread(live.home.id, title = "Plans") }
        val context = ApplicationProvider.getApplicationContext<Context>()
        val scope = HouseholdScope(ScopeStore(context))
        // Composes the whole surface, built the same way threads() builds its model.
        compose.setContent { ThreadsSurface(households, chat, PreferencesActiveHouseholdStore(context), scope, HouseholdDirectory(households, scope)) }
        settle { shown("Plans") }
        compose.onNodeWithText("Plans").performClick()
        settle { shown("Thread access") }
        compose.onNodeWithContentDescription("Thread access").performClick()
        compose.onNodeWithText("Private to the members").performScrollTo().performClick()
        settle { shown("Applied to Plans.") }
        assertEquals("private", runBlocking { chat.threads(live.home.id) }.single().visibility)
        compose.onNodeWithText("Who may ask Bobby").performScrollTo().performClick()
        // Opening "who may ask" must lead to the gate screen.
        settle { shown("Gate 2 · who may ask") }
    }

    @Test fun startASubthreadFromAMessageThenFindItWithItsUnread() {
        val model = conversation("Holiday")
        // This single message becomes the subthread's starter.
        post(model.thread.value.id, "Where shall we go?")
        runBlocking { model.load() }
        val message = (model.state.value as ConversationState.Populated).messages.single()
        var started by mutableStateOf(false)
        compose.setContent { if (!started) NewSubthreadSheet(model, message) { started = true } else SubthreadsScreen(model, {}, {}) }
        compose.onNode(hasText("Create thread") and hasClickAction()).performScrollTo().performClick()
        settle { started }
        val sub = runBlocking { chat.subthreads(live.home.id, model.thread.value.id) }.single()
        // The subthread takes the starter message's text as its title and records that message's
        // id.
        assertEquals("Where shall we go?" to message.id, sub.title to sub.starterMessageId)
        post(sub.id, "Lisbon?")
        runBlocking { model.loadSubthreads() }
        // After one reply in the subthread and a reload, the list must show one unread.
        settle { shown(Copy.Subthreads.unreadCount(1)) }
        compose.onNodeWithText("Where shall we go?").performClick()
        // Tapping the subthread sets openThread on the parent model.
        assertEquals(sub.id, model.openThread.value?.id)
    }

    @Test fun linkCreateAndUnlinkTheListsOfAThread() {
        val model = conversation("Groceries")
        runBlocking { ThreadListsApi(live.client).create(live.home.id, "Pantry") }
        compose.setContent { ThreadListsScreen(model) {} }
        settle { shown("Pantry") }
        // Tapping Pantry links it and an Unlink appears. Creating Hardware links a second list.
        // Unlinking the first and confirming must leave only Hardware, so the first Unlink belongs
        // to Pantry.
        compose.onNodeWithText("Pantry").performScrollTo().performClick()
        settle { shown("Unlink") }
        compose.onNodeWithText("Name").performTextInput("Hardware")
        compose.onNode(hasText("Create a list") and hasClickAction()).performScrollTo().performClick()
        settle { compose.onAllNodes(hasText("Unlink")).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasText("Unlink"))[0].performScrollTo().performClick()
        compose.onNodeWithText("Unlink list").performScrollTo().performClick()
        settle { compose.onAllNodes(hasText("Unlink")).fetchSemanticsNodes().size == 1 }
        val page = runBlocking { ThreadListsApi(live.client).page(live.home.id, model.thread.value.id) }
        assertEquals(listOf("Hardware"), page.lists.map { it.title })
    }

    @Test fun moveAThreadIntoACategory() {
        val family = runBlocking {
            chat.openThread(live.home.id, title = "School run")
            ThreadCategoriesApi(live.client).create(live.home.id, "Family")
        }
        val model = threads()
        runBlocking { model.load() }
        compose.setContent { HomeThreadsScreen(model, home(), {}, { _, _ -> }, {}) }
        settle { shown("Move…") }
        compose.onNodeWithText("Move…").performScrollTo().performClick()
        compose.onNode(hasText("Family") and hasClickAction()).performClick()
        // Waits first for the server to hold the category id, then for the grouped header to count
        // one thread.
        settle { runBlocking { chat.threads(live.home.id) }.single().categoryId == family.id }
        settle { shown("▾ Family (1)") }
    }
}
