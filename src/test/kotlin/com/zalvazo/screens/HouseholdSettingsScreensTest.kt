/*
 * Runs MainActivity end to end under Robolectric at a fixed screen size. The flow signs in as an
 * account made through Homes, introduces itself, then goes into Settings to pick the household,
 * mint an invite and add a thread category. The compose rule is empty because ActivityScenario
 * launches the activity and owns its content. see, click and type each wait up to ten seconds for
 * a matching node before acting, so every step tolerates network and navigation delay.
 */
package com.zalvazo.screens

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.MainActivity
import com.zalvazo.stubs.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** From MainActivity: the first visit's introduction, then Settings ▸ a household's members and thread categories. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HouseholdSettingsScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The keystore replacement is installed as the field is set up, before the test launches the
     * activity.
     */
    private val homes = Homes().also { AndroidKeyStoreStandIn.install() }

    @After fun stop() = homes.stop()

    @Test fun introduceThenChooseAHomeMintAnInviteAndAddACategory() {
        val home = homes.Person("Sam").makes("Maple Street")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        see("Welcome back.")
        type("Email", "sam@example.test")
        type("Password", "correct horse battery")
        click("Sign in")
        see("Introduce yourself")
        type("Given name", "Samantha")
        click("That's me")
        click("Settings")
        click("Choose a household")
        click("Maple Street")
        click("Members")
        click("Create an invite")
        // The code is minted on the server and not known in advance, so it is read from the
        // backend's invite map; the wait covers the request still being in flight.
        val invites = homes.backend.households.getValue(home.id).invites
        compose.waitUntil(10_000) { invites.isNotEmpty() }
        // single means the test expects exactly one invite on the home by now.
        see(invites.values.single().code)
        // Goes back from Members to the household's settings, where the categories entry is found
        // by its description text.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("The categories this home files its threads under, and their order.")
        type("Category name", "Family")
        click("Create category")
        see("Family")
        scenario.close()
    }

    private fun see(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        see(text)
        // Scrolling is tried and any failure ignored, so nodes outside a scrollable container are
        // still clicked.
        compose.onNode(hasText(text)).apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun type(label: String, text: String) {
        // A field counts only if it is editable and its content description contains the label.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasContentDescription(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasContentDescription(label, substring = true)).performScrollTo().performTextInput(text)
    }
}
