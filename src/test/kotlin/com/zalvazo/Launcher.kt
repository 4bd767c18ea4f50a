package com.zalvazo

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.core.view.children
import androidx.test.espresso.Espresso
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsMatcher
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.annotation.GraphicsMode

/**
 * The host's start: the backend stand-in on loopback (holding one open invitation, code WELCOME1),
 * then MainActivity as a new install, then the steps given in `-Dsteps` (separated by `|`; the README's
 * Start section lists them). Prints each window's semantics tree and writes `target/screens/NAME.png`
 * (`start.png` when no step takes a shot). Run by the README's start command; not part of the tests.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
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
        // Robolectric draws no frames, and Compose leaves a remeasure that cannot resize the window (a dialog's
        // text field) to the next frame's draw: lay out each window's content as a frame would, or it never settles.
        IdlingRegistry.getInstance().register(object : IdlingResource {
            override fun getName() = "frames"
            override fun isIdleNow() = true.also { WindowManagerGlobal.getInstance().windowViews.forEach(::frame) }
            override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
        })
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val steps = System.getProperty("steps").orEmpty().split('|').filter { it.isNotBlank() }
        try {
            for (step in steps) {
                val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
                val overlay = hasAnyAncestor(isDialog() or isPopup())
                println("step: $step")
                when (verb) {
                    // A field of an open dialog or popup first, as a user cannot reach the screen behind it.
                    "type" -> arg.substringBefore('=').let { field ->
                        val labelled = hasSetTextAction() and (hasContentDescription(field, substring = true) or hasText(field) or hasTestTag(field))
                        shown(listOf(labelled and overlay, labelled))
                    }.performTextInput(arg.substringAfter('='))
                    // In an open dialog or popup first, a node whose text or description is exactly the text, else one whose description
                    // holds it; one that takes a click and is no text field (a field labelled like its button) before any other.
                    "click" -> (hasText(arg) or hasContentDescription(arg)).let { exact ->
                        val near = hasText(arg) or hasContentDescription(arg, substring = true)
                        shown(listOf(exact and overlay, near and overlay, exact, near).flatMap { listOf(it and hasClickAction() and !hasSetTextAction(), it and hasClickAction(), it) })
                    }.performClick()
                    "tag" -> compose.onNode(hasTestTag(arg)).performClick()
                    "wait" -> compose.waitUntil(20_000) { compose.onAllNodes(hasText(arg, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
                    "recreate" -> scenario.recreate()
                    "back" -> Espresso.pressBackUnconditionally()
                    "grant", "deny" -> do { var asked = false; scenario.onActivity { asked = answer(it, verb == "grant") }; compose.waitForIdle() } while (asked)
                    "shot" -> shot(scenario, arg)
                    else -> error("unknown step $step")
                }
                compose.waitForIdle()
            }
            if (steps.none { it.startsWith("shot:") }) shot(scenario, "start")
        } finally {
            println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE))
        }
        scenario.close()
        backend.stop()
    }

    private fun frame(view: View) {
        if (view is ViewRootForTest) view.measureAndLayoutForTest() else (view as? ViewGroup)?.children?.forEach(::frame)
    }

    private val answered = mutableSetOf<ShadowActivity.PermissionsRequest>()

    /** Answers the pending permission request, if one is, as the system's prompt does when the user grants or denies it. */
    private fun answer(activity: MainActivity, grant: Boolean): Boolean {
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { answered.add(it) } ?: return false
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) { if (grant) PERMISSION_GRANTED else PERMISSION_DENIED }
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        return true
    }

    /** Waits, as a user does, until one of [tries] finds a node, then scrolls the first node that the first such finds into view. */
    private fun shown(tries: List<SemanticsMatcher>): SemanticsNodeInteraction {
        fun found() = tries.firstOrNull { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
        runCatching { compose.waitUntil(20_000) { found() != null } }
        return compose.onAllNodes(found() ?: tries.last()).onFirst().apply { runCatching { performScrollTo() } }
    }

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
