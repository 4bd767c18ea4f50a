/*
 * Exercises the signed-out flows through SignInScreen and SignInViewModel on a real Session
 * against a started Backend, with one Compose test per flow. The flows are password sign-in with
 * field checks and a later restore, registration with terms and a distribution password, password
 * reset, the waitlist, and passkeys on a phone with none. Fields are found by content description
 * and buttons by text. Each step that calls the network is followed by a wait for text. After each
 * test the session signs out and the backend stops, so no session is left in storage for the next
 * test.
 */
package com.zalvazo.screens

import com.zalvazo.waitFor
import android.content.Context
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.ApiClient
import com.zalvazo.net.CredentialManagerPasskeys
import com.zalvazo.net.PasskeysApi
import com.zalvazo.net.Session
import com.zalvazo.stubs.Account
import com.zalvazo.stubs.AndroidKeyStoreStandIn
import com.zalvazo.stubs.Backend
import com.zalvazo.stubs.terms
import com.zalvazo.stubs.waitlist
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The signed-out surface: SignInScreen and its view-model on the real Session, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class, qualifiers = "w400dp-h1600dp")
class SignInTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Started when the test instance is built, before the session and view-model that talk to it.
     */
    private val backend = Backend().start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * AndroidKeyStoreStandIn is installed before Session.live, so the session's key store is
     * already in place.
     */
    private val session = AndroidKeyStoreStandIn.install().let { Session.live(context) }
    private val passkeys = CredentialManagerPasskeys(context)
    /**
     * offersDistributionPassword = true makes "Use a distribution password instead" available in
     * the registration test.
     */
    private val model = SignInViewModel(session, offersDistributionPassword = true, authenticator = passkeys)

    @After fun stop() {
        runBlocking { session.signOut() }
        backend.stop()
    }

    private fun type(field: String, text: String) = compose.onNodeWithContentDescription(field).performTextInput(text)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Puts an account straight into the backend's accounts map under a fresh id, so sign-in can
     * succeed without going through registration.
     */
    private fun member() = Account(backend.newId(), "sam@example.test", "correct horse battery", "Sam")
        .also { backend.accounts[it.id] = it }

    @Test fun signInChecksTheFieldsThenOpensASessionALaterLaunchRestores() {
        member()
        compose.setContent { SignInScreen(model) }
        click("Sign in")
        // Signing in with both fields empty gives two errors and a summary. Clicking the password
        // error must move focus to that field.
        compose.waitFor("2 things need fixing")
        compose.onAllNodesWithText("Use at least 12 characters.").onFirst().performClick()
        compose.onNodeWithContentDescription("Password (required)").assertIsFocused()
        type("Email (required)", "sam@example.test")
        type("Password (required)", "wrong horse battery")
        click("Sign in")
        compose.waitFor("wrong email or password")
        // performTextReplacement swaps out the wrong password in one step instead of appending to
        // it.
        compose.onNodeWithContentDescription("Password (required)").performTextReplacement("correct horse battery")
        click("Sign in")
        compose.waitUntil(10_000) { model.signedIn.value }
        assertTrue(model.signedInWithPassword.value)
        // A new SignInViewModel on a new Session.live must restore the signed-in state, so the
        // session outlasts the view-model that opened it.
        val relaunch = SignInViewModel(Session.live(context))
        runBlocking { relaunch.restore() }
        assertTrue(relaunch.signedIn.value)
    }

    @Test fun registeringReadsTheTermsAndAcceptsThem() {
        compose.setContent { SignInScreen(model) }
        click("Create an account")
        compose.waitFor("Terms of use")
        click("Terms of use")
        // Reading the terms and going back must leave the form ready to fill.
        compose.waitFor("These are the terms of the stand-in backend used by the tests and the launcher.")
        click("Back to the form")
        type("Your name (required)", "Sam")
        type("Email (required)", "sam@example.test")
        type("Password (required)", "correct horse battery")
        // The distribution password stands in place of an invitation code; the backend's own value
        // is typed next.
        click("Use a distribution password instead")
        type("Distribution password (required)", backend.distributionPassword)
        click("Create account")
        compose.waitUntil(10_000) { model.signedIn.value }
        val account = backend.accounts.values.single()
        // The new account must be the only one, with the given display name and exactly "terms-1"
        // accepted.
        assertEquals("Sam" to listOf("terms-1"), account.displayName to backend.terms.accepted[account.id])
    }

    @Test fun forgottenPasswordSendsTheLink() {
        compose.setContent { SignInScreen(model) }
        click("Forgot your password?")
        type("Email address", "sam@example.test")
        click("Send the link")
        compose.waitFor("Check your email")
    }

    @Test fun waitlistAsksForAnAtThenTakesTheAddress() {
        compose.setContent { SignInScreen(model) }
        click("Create an account")
        click("No invitation code?")
        // This address has no @, so it is rejected with a message. The mixed-case address that
        // follows is stored lower-cased.
        type("Email address", "Sam-Example.test")
        click("Join the waitlist")
        compose.waitFor("Enter an email address with an @ in it.")
        compose.onNodeWithContentDescription("Email address").performTextReplacement("Sam@Example.test")
        click("Join the waitlist")
        compose.waitFor("You are on the list.")
        assertEquals(setOf("sam@example.test"), backend.waitlist.emails)
    }

    @Test fun passkeySignInIsOfferedAndReportsAPhoneWithoutPasskeys() {
        compose.setContent { SignInScreen(model) }
        // The test waits for the passkey button only after restore has run on the model.
        runBlocking { model.restore() }
        compose.waitFor("Sign in with a passkey")
        click("Sign in with a passkey")
        // CredentialManagerPasskeys finds no passkey here; the screen says so and the model stays
        // signed out.
        compose.waitFor("There's no passkey for Zalvazo on this phone. Sign in with your password.")
        assertTrue(!model.signedIn.value)
    }

    @Test fun passkeyOfferAfterAPasswordSignInIsAskedOnce() {
        member()
        // The offer is checked against a signed-in session, so the account is made and signed in
        // first.
        runBlocking { session.signIn("sam@example.test", "correct horse battery") }
        val memory = PrefsPasskeyOfferMemory(context)
        val offer = PasskeyOfferViewModel(PasskeysApi(ApiClient("https://api.service.example", session)), passkeys, memory, "Pixel")
        compose.setContent { PasskeyOfferDialogs(offer) }
        // The first check after a password sign-in asks. Accepting fails because passkeys are
        // unavailable, and the message is acknowledged. The second check must not ask again, and
        // the memory must record that the offer was made.
        runBlocking { offer.check(afterPasswordSignIn = true) }
        click(PasskeyOfferCopy.accept)
        compose.waitFor("Passkeys aren't available on this phone.")
        click(PasskeyOfferCopy.acknowledge)
        runBlocking { offer.check(afterPasswordSignIn = true) }
        assertTrue(memory.offered && !offer.asking.value)
    }
}
