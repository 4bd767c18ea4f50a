package com.zalvazo

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalvazo.stubs.AndroidKeyStoreStandIn
import com.zalvazo.stubs.Backend
import com.zalvazo.stubs.Household
import com.zalvazo.stubs.Invitation
import com.zalvazo.stubs.seedGroups
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's start: the backend stand-in on loopback (holding one open invitation, code WELCOME1),
 * then MainActivity as a new install, then the
 * steps given in `-Dsteps` (separated by `|`): `type:LABEL=TEXT` (a field by its spoken label), `click:TEXT`, `tag:TAG`,
 * `wait:TEXT`, `recreate`, `shot:NAME`. Prints the semantics tree and writes `target/screens/NAME.png`
 * (`start.png` when no step takes a shot). Run by the README's start command; not part of the tests.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        AndroidKeyStoreStandIn.install()
        val backend = Backend().start()
        // One open invitation, so a new account can be made from the sign-in screen.
        val home = Household(backend.newId(), "Welcome home", "UTC", backend.now()).also { backend.households[it.id] = it }
        seedGroups(home, backend)
        home.invites["launch"] = Invitation("launch", "WELCOME1", "member", backend.now(), backend.now().plusSeconds(86_400))
        println("invitation code: WELCOME1")
        // The host's part of WorkManager, which the app's manifest starts on a device.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val steps = System.getProperty("steps").orEmpty().split('|').filter { it.isNotBlank() }
        try {
            for (step in steps) {
                val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
                println("step: $step")
                when (verb) {
                    "type" -> reach(compose.onNode(hasSetTextAction() and hasContentDescription(arg.substringBefore('='), substring = true)))
                        .performTextInput(arg.substringAfter('='))
                    "click" -> reach(compose.onAllNodes(hasText(arg) or hasContentDescription(arg, substring = true)).onFirst()).performClick()
                    "tag" -> compose.onNode(hasTestTag(arg)).performClick()
                    "wait" -> compose.waitUntil(20_000) { compose.onAllNodes(hasText(arg), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
                    "recreate" -> scenario.recreate()
                    "shot" -> shot(scenario, arg)
                    else -> error("unknown step $step")
                }
                compose.waitForIdle()
            }
            if (steps.none { it.startsWith("shot:") }) shot(scenario, "start")
        } finally {
            println(compose.onRoot(useUnmergedTree = true).printToString())
        }
        scenario.close()
        backend.stop()
    }

    /** Scrolls [node] into view where a scrolling parent holds it. */
    private fun reach(node: SemanticsNodeInteraction) = node.apply { runCatching { performScrollTo() } }

    private fun shot(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }
    }
}
