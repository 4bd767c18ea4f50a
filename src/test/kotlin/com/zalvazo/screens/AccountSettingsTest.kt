/*
 * Drives the account settings screens with Compose UI tests under Robolectric, as one account
 * signed in with its password through Session.live. Fields initialise in declaration order: the
 * Backend starts, the account is added to its accounts map, the key store is installed before
 * Session.live is built, and init signs in, so every screen reaches the backend as that member
 * through ApiClient. Each test composes one screen, clicks by visible text, then checks the
 * backend's maps or the session itself. stop signs out and then stops the backend after every
 * test.
 */
package com.zalvazo.screens

import com.zalvazo.waitFor
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.ApiClient
import com.zalvazo.net.ContentPreferencesApi
import com.zalvazo.net.FeedbackApi
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PasskeysApi
import com.zalvazo.net.PreferencesActiveHouseholdStore
import com.zalvazo.net.Session
import com.zalvazo.net.TermsApi
import com.zalvazo.stubs.Account
import com.zalvazo.stubs.AndroidKeyStoreStandIn
import com.zalvazo.stubs.Backend
import com.zalvazo.stubs.Passkey
import com.zalvazo.stubs.accountSettings
import com.zalvazo.stubs.terms
import com.zalvazo.telemetry.CrashRecord
import com.zalvazo.telemetry.CrashStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The account's settings, each screen on a password sign-in through the real Session and API clients. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class AccountSettingsTest {
    @get:Rule val compose = createComposeRule()
    private val backend = Backend().start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Put into backend.accounts under its own id as it is built, so the sign-in in init finds it;
     * its devices list is what the sign-out test watches until it is empty.
     */
    private val member = Account(backend.newId(), "sam@example.test", "correct horse battery", "Sam")
        .also { backend.accounts[it.id] = it }
    /**
     * The install call runs inside let, so it has finished before Session.live is created from the
     * application context.
     */
    private val session = AndroidKeyStoreStandIn.install().let { Session.live(context) }
    /**
     * Shares the signed-in session; its signOut, forgetMe and closeLogin are passed to screens as
     * callbacks, so those screens act on this same session.
     */
    private val model = SignInViewModel(session)
    private val client = ApiClient("https://api.service.example", session)

    /**
     * Kotlin runs property initialisers and init blocks in source order, so the backend, account
     * and session all exist here; blocking means every test starts signed in.
     */
    init {
        runBlocking { session.signIn(member.email, member.password) }
    }

    /**
     * Signs out while the backend is still running and only then stops it. The sign-out and delete
     * tests may already have left the session without credentials.
     */
    @After fun stop() {
        runBlocking { session.signOut() }
        backend.stop()
    }

    /**
     * Scrolls the node into view before clicking so rows lower on a scrolling screen can be
     * reached; onNodeWithText fails when no node, or more than one node, has the text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Builds one HouseholdsApi and one active-household store and hands the same instances to both
     * HomeViewModel and SettingsScreen, so both read the same household state.
     */
    private fun settings() = compose.setContent {
        val api = HouseholdsApi(client)
        val store = PreferencesActiveHouseholdStore(context)
        SettingsScreen(
            HomeViewModel(api, store, scope = HouseholdScope(ScopeStore(context))), api, store, TermsApi(client),
            onSignOut = model::signOut, onForget = model::forgetMe, onCloseLogin = model::closeLogin,
        )
    }

    /**
     * Seeds one passkey for the member, then checks in order that its name is listed, that adding
     * reports this phone cannot make passkeys, and that removing empties the backend's list.
     */
    @Test fun passkeysAreListedRemovedAndAddingReportsAPhoneWithoutThem() {
        backend.accountSettings.passkeys[member.id] = mutableListOf(Passkey("p1", member.id, "cred-1", "Pixel 8", backend.now()))
        compose.setContent { SignInMethodsScreen(PasskeysApi(client)) }
        compose.waitFor("Pixel 8")
        click("Add a passkey")
        compose.waitFor("Passkeys aren't available on this phone.")
        click("Remove")
        // After the first Remove click more than one node carries that text; onLast clicks the
        // last one in the tree, and the empty list asserted below shows that click completed the
        // removal.
        compose.onAllNodes(hasText("Remove")).onLast().performClick()
        compose.waitFor("No passkeys yet")
        assertTrue(backend.accountSettings.passkeys[member.id]!!.isEmpty())
    }

    @Test fun contentSafetyIsSavedOnTheServer() {
        compose.setContent { ContentSafetySettings(ContentPreferencesApi(client)) }
        // Polls for up to 10 000 ms until the toggle is enabled; clicking before then would land
        // on a disabled node and change nothing.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Avoid strong language") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Avoid strong language").performClick()
        // The save is checked on the server rather than on screen: the member's id has to appear
        // in avoidingProfanity, polled because the request runs asynchronously.
        compose.waitUntil(10_000) { member.id in backend.accountSettings.avoidingProfanity }
    }

    /**
     * Opening the document and coming back has to leave the agreement available; afterwards the
     * backend records exactly terms-1 as accepted for this member.
     */
    @Test fun outstandingTermsAreReadThenAccepted() {
        compose.setContent { TermsStandingScreen(TermsApi(client), PreferencesActiveHouseholdStore(context)) }
        compose.waitFor("Terms of use")
        click("Read it")
        click("Back to terms and privacy")
        click("I agree to these")
        compose.waitFor("Saved. Thank you for reading.")
        assertEquals(listOf("terms-1"), backend.terms.accepted[member.id])
    }

    /**
     * Both actions need the word delete typed before their final button. Each label appears again
     * inside the confirmation, so onLast picks the last matching node to confirm.
     */
    @Test fun forgetMeThenCloseTheAccountAfterTypedConfirmations() {
        compose.setContent { ClearRecordScreen(null, model::forgetMe, model::closeLogin) }
        click("Make Bobby forget me")
        click("Forget me")
        compose.onNode(hasSetTextAction()).performTextReplacement("delete")
        compose.onAllNodes(hasText("Forget me")).onLast().performClick()
        compose.waitFor("Bobby no longer knows anything about you personally.")
        click("Delete my account")
        // The second click lands on the next prompt's button with the same label; onNodeWithText
        // only works here because a single matching node is shown at that moment.
        click("Delete my account")
        compose.onNode(hasSetTextAction()).performTextReplacement("delete")
        compose.onAllNodes(hasText("Delete my account")).onLast().performClick()
        compose.waitFor("Your account has been deleted.")
        // Deleting the account leaves the backend with no accounts and leaves the session without
        // credentials.
        assertTrue(backend.accounts.isEmpty() && runBlocking { !session.hasCredentials() })
    }

    @Test fun feedbackIsSentAndListed() {
        compose.setContent { FeedbackScreen(FeedbackApi(client), household = null, uploading = null) }
        compose.waitFor("Nothing sent yet.")
        compose.onNodeWithContentDescription("What went wrong?").performTextInput("The list did not refresh")
        click("Send")
        compose.waitFor("Sent. It is in the list below.")
        compose.waitFor("The list did not refresh")
    }

    @Test fun recordedCrashIsShownCopiedAndCleared() {
        // The crash record is written before the screen is composed, so the settings screen finds
        // it when it reads the CrashStore.
        CrashStore(context).write(CrashRecord("IllegalStateException", "boom", listOf("a.b(C.kt:1)"), emptyList(), "main", "1.0", 35, "Pixel", "2025-01-01T00:00:00Z"))
        settings()
        click("A crash was recorded")
        compose.waitFor("IllegalStateException: boom")
        click("Copy report")
        compose.waitFor("Copied")
        click("Clear report")
        compose.waitFor("No crash is recorded. If the app stops unexpectedly, what it said will be here the next time it opens.")
        // Clearing removes the stored record, not only the row on screen: a fresh CrashStore reads
        // null.
        assertEquals(null, CrashStore(context).read())
    }

    @Test fun readingTierRowOpensTheOnDeviceModelAndSignOutEndsTheSession() {
        // A test WorkManager is set up before the settings screen is composed.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(context)
        settings()
        compose.waitFor("Sign-in")
        click("On-device vision")
        // The on-device vision row opens a screen that names the model and says this device cannot
        // run it; pressBack then returns to settings.
        compose.waitFor("Gemma 4 E4B")
        compose.waitFor("This device cannot run the local vision model.")
        androidx.test.espresso.Espresso.pressBack()
        click("Sign out")
        // Sign-out shows on the backend as the member's device list emptying; after that the
        // session must hold no credentials.
        compose.waitUntil(10_000) { member.devices.isEmpty() }
        assertTrue(runBlocking { !session.hasCredentials() })
    }
}
