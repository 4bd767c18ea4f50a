/*
 * Drives ConversationViewModel and ConversationScreen against a Backend that answers on its own
 * thread, through an ApiClient that reads its token from a mutable field. Each test opens a fresh
 * household and thread with open, then sends, edits, retries or attaches, and reads the results
 * from the model's state flows. Setting token to expired makes the next request fail, and setting
 * it back to good lets a retry through. Outside the UI test every call runs in runBlocking, so
 * each suspend call has finished before the next assertion.
 */
package com.zalvazo.screens

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.location.LocationContext
import com.zalvazo.media.GifMedia
import com.zalvazo.media.GiphyClient
import com.zalvazo.net.ApiClient
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PreferencesActiveHouseholdStore
import com.zalvazo.net.TokenProvider
import com.zalvazo.photos.AttachmentUploading
import com.zalvazo.photos.BackupOutcome
import com.zalvazo.photos.BackupReport
import com.zalvazo.stubs.Account
import com.zalvazo.stubs.Backend
import com.zalvazo.stubs.answerTo
import com.zalvazo.stubs.storeAsset
import com.zalvazo.vision.PictureReader
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A conversation with the assistant, through the view-model and the real client, on the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConversationTest {
    @get:Rule val compose = createComposeRule()

    private val backend = Backend().start()
    private val account = Account(backend.newId(), "sam@example.test", "secret", "Sam").also { backend.accounts[it.id] = it }
    /**
     * issue returns a pair; its first part is the access token kept as the good one.
     */
    private val good = backend.issue(account, "device-1").first
    /**
     * A var so tests can swap in a token the backend refuses; accessToken reads it on every call.
     */
    private var token = good
    private val client = ApiClient("https://api.service.example", object : TokenProvider {
        override suspend fun accessToken() = token
        // refresh reports false, so the client gets no new token and a refused request stays
        // failed.
        override suspend fun refresh() = false
    })
    private val chat = ChatApi(client)

    @After fun stop() = backend.stop()

    /** A new thread in a new household, opened and loaded. */
    private fun open(uploader: AttachmentUploading? = null): ConversationViewModel = runBlocking {
        val households = HouseholdsApi(client)
        val made = households.create("Maple Street")
        // The household is taken from list() and the thread from threads(), so the model gets them
        // as the list calls return them; load runs before open returns.
        val home = households.list().single { it.id == made.id }
        val thread = chat.openThread(home.id, title = "Dinner")
        val store = PreferencesActiveHouseholdStore(ApplicationProvider.getApplicationContext())
        ConversationViewModel(home, chat.threads(home.id).single { it.id == thread.id }, households, chat, store, uploader)
            .also { it.load() }
    }

    /**
     * Casts state to Populated and throws ClassCastException if the thread is still Empty.
     */
    private fun ConversationViewModel.messages(): List<ChatMessage> = (state.value as ConversationState.Populated).messages

    @Test fun aMessageSentIsAnsweredOverTheStream() = runBlocking {
        val model = open()
        assertEquals(ConversationState.Empty, model.state.value)
        // raiseAssistant puts the assistant's handle and a trailing space into the draft.
        model.raiseAssistant()
        assertEquals("@Bobby ", model.draft.value)
        model.draftChanged("What is for dinner tonight?")
        model.send()
        assertEquals(listOf("person", "assistant"), model.messages().map { it.author })
        assertEquals(answerTo("What is for dinner tonight?"), model.messages().last().body)
        assertNull(model.answer.value)
        assertEquals("", model.draft.value)
        // Once answered, the thread shows no unread messages.
        assertEquals(0, chat.threads(model.household.id).single().unread)
    }

    @Test fun theComposerSendsAndTheAnswersMenuRetriesIt() {
        val model = open()
        // The screen shares the model, so taps on the composer go through the same send the other
        // tests call directly.
        compose.setContent { ConversationScreen(model, onBack = {}, onOpenAccess = {}, onOpenSettings = {}) }
        compose.onNodeWithTag(COMPOSER_INPUT_TAG).performTextInput("Who is cooking?")
        compose.onNodeWithTag(COMPOSER_SEND_TAG).performClick()
        // Each new answer ends shown once, with Send back in place of Stop. The stand-in answers in
        // real time while the compose clock is virtual, so the main looper is run as time passes.
        var shown: String? = null
        fun answered() = compose.waitUntil(10_000) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            val last = (model.state.value as? ConversationState.Populated)?.messages?.last()
            last?.author == "assistant" && last.id != shown &&
                compose.onAllNodesWithText("You asked", substring = true).fetchSemanticsNodes().size == 1 &&
                compose.onAllNodesWithTag(COMPOSER_SEND_TAG).fetchSemanticsNodes().isNotEmpty()
        }.also { shown = model.messages().last().id }
        answered()
        // Each round opens the last message's actions and retries it; exactly one You asked node
        // may be shown, so a retry has to replace the answer rather than add another.
        repeat(3) {
            compose.onAllNodesWithContentDescription("Message actions").onLast().performClick()
            compose.onNodeWithText("Retry answer").performClick()
            answered()
        }
    }

    @Test fun aFailedSendIsPutBackAndRetriedUnderItsClientId() = runBlocking {
        val model = open()
        token = "expired"
        model.draftChanged("Is the car booked?")
        model.send()
        // The failed send leaves one entry in failedSends, keeps the text in the draft, sets
        // sendProblem and adds nothing to the thread.
        val failed = model.failedSends.value.single()
        assertEquals("Is the car booked?", model.draft.value)
        assertNotNull(model.sendProblem.value)
        assertEquals(ConversationState.Empty, model.state.value)

        token = good
        // Resending the failed entry clears failedSends, and the person's message then carries
        // that entry's id as its clientId.
        model.send(failed)
        assertTrue(model.failedSends.value.isEmpty())
        assertEquals(failed.id, model.messages().single { it.author == "person" }.clientId)
        assertEquals("", model.draft.value)
    }

    @Test fun stopEndsARetriedSend() = runBlocking {
        val model = open()
        token = "expired"
        model.draftChanged("Is the car booked?")
        model.send()
        token = good
        // retrySend returns a Job; stopAnswer cancels it, which isCancelled confirms.
        val retry = model.retrySend(model.failedSends.value.single())
        model.stopAnswer()
        assertTrue(retry.isCancelled)
    }

    @Test fun aMessageIsEditedReportedAnsweredAgainAndRemoved() = runBlocking {
        val model = open()
        model.draftChanged("Plan the picnic")
        model.send()
        val (question, answer) = model.messages()
        // edit returns null on success and an error message when refused.
        assertNull(model.edit(question, "Plan the picnic on Sunday"))
        assertEquals("Plan the picnic on Sunday", model.messages().first().body)
        // The copy still holds the body before the edit, so the server refuses to overwrite.
        assertEquals(
            "This message changed or is still being answered. Refresh and try again.",
            model.edit(question, "Plan the barbecue"),
        )
        model.report(answer, "inaccurate")
        assertEquals("Report received. Thank you.", model.actionNotice.value)
        assertTrue(model.canRetry(answer))
        // retry replaces the answer: there are still two messages, the last one with a new id.
        model.retry(answer)
        assertEquals(2, model.messages().size)
        assertNotEquals(answer.id, model.messages().last().id)
        model.remove(model.messages().first())
        // Removing the question leaves only the answer.
        assertEquals(listOf("assistant"), model.messages().map { it.author })
    }

    @Test fun theAssistantAsksWhereYouAreAndTheAnswerUsesIt() = runBlocking {
        val model = open()
        model.draftChanged("What is the weather like?")
        model.send()
        // The weather question makes the model ask for a location under the purpose weather;
        // setLocation then fills the draft, and the next send is answered with the coordinates at
        // three decimals, 51.500 and -0.120, and clears the purpose.
        assertEquals("weather", model.locationPurpose.value)
        model.setLocation(LocationContext(51.5, -0.12, 20.0, Instant.now().toString()))
        assertEquals("Bobby, here’s my current location for that.", model.draft.value)
        model.send()
        assertTrue(model.messages().last().body.endsWith("You are near 51.500, -0.120."))
        assertNull(model.locationPurpose.value)
    }

    @Test fun aPictureIsReadIntoADraftByTheServer() = runBlocking {
        val model = open()
        // The server reads the 12 bytes, and the reported source maps back to SERVICE.
        val (draft, source) = model.readVisionReporting(ByteArray(12), null)
        assertEquals(PictureReader.SERVICE, PictureReader.fromProviderSource(source))
        assertTrue(draft.text.endsWith("picture of 12 bytes."))
    }

    @Test fun filesAndAGifAreStagedThenSentTogether() = runBlocking {
        // Stores the bytes in the backend straight away and reports them as Stored.
        val uploads = object : AttachmentUploading {
            override suspend fun upload(bytes: ByteArray, filename: String, mimeType: String, householdId: String) =
                BackupReport(null, BackupOutcome.Stored(backend.storeAsset(householdId, mimeType, bytes)))
        }
        val model = open(uploads)
        model.attachAll(
            listOf(
                AttachmentIntake.Outcome.Ready(PickedFile("notes.txt", "text/plain", "Bring a blanket".toByteArray())),
                AttachmentIntake.Outcome.Refused("film.mov", "Too large to send."),
            ),
        )
        // Pending keeps input order: the ready file is stored at once, and the refused one becomes
        // Failed with its reason until it is removed.
        val (notes, film) = model.pending.value
        assertTrue(notes.state is PendingState.Stored)
        assertEquals(PendingState.Failed("Too large to send."), film.state)
        model.removeAttachment(film.id)

        val gif = GiphyClient.search("cat").first()
        // The first search result's embedded GIF decodes to two frames before it is staged.
        assertEquals(2, GifMedia.inspect(GiphyClient.embedded(gif.embed!!.url)).frames)
        model.stageGif(gif)
        // One send carries the stored file and the GIF together, then empties pending and clears
        // stagedGif.
        model.send()
        val sent = model.messages().first()
        assertEquals(listOf("text/plain"), sent.attachments.map { it.mimeType })
        assertEquals(gif.id, sent.gif?.id)
        // The file's bytes come back through the signed URL the server mints for it.
        assertEquals("Bring a blanket", String(model.pictureBytes(sent, sent.attachments.single(), full = true)))
        assertTrue(model.pending.value.isEmpty())
        assertNull(model.stagedGif.value)
    }
}
