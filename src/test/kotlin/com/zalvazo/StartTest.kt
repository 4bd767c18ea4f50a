package com.zalvazo

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalvazo.stubs.AndroidKeyStoreStandIn
import com.zalvazo.stubs.Backend
import com.zalvazo.stubs.Household
import com.zalvazo.stubs.Invitation
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** MainActivity as a new install against the backend stand-in: sign-up, the four tabs, a recreated activity. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = Backend().start().also { AndroidKeyStoreStandIn.install() }

    @After fun stop() = backend.stop()

    @Test fun aNewAccountOpensEveryTabAndSurvivesRecreation() {
        val home = Household(backend.newId(), "Maple Street", "UTC", backend.now()).also { backend.households[it.id] = it }
        // Valid for an hour from the backend's clock; its code is the one typed into the sign-up
        // form below.
        home.invites["i"] = Invitation("i", "WELCOME1", "member", backend.now(), backend.now().plusSeconds(3_600))
        // The host's part of WorkManager, which the app's manifest starts on a device.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        see("Welcome back.")
        click("Create an account")
        type("Your name", "Sam")
        type("Email", "sam@example.test")
        type("Password", "correct horse battery")
        type("Invitation code", "WELCOME1")
        see("Read in full")
        click("Create account")

        see("Introduce yourself")
        click("Threads")
        // Its personal space and the home it joined are both in view.
        see("No threads in these households")
        click("Bobby")
        see("Lists")
        click("Settings")
        see("Sign out")

        // Recreation must keep the Settings tab open, so the same text is awaited again.
        scenario.recreate()
        see("Sign out")
        scenario.close()
    }

    private fun see(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The scroll is allowed to fail, so nodes outside a scrollable container are still clicked.
     */
    private fun click(text: String) = compose.onNode(hasText(text)).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * The label is matched as a substring, so a description with a suffix such as "(required)"
     * still matches. Unlike click, the scroll here must succeed.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasContentDescription(label, substring = true)).performScrollTo().performTextInput(text)
}
