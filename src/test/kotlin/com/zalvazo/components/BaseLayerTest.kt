/*
 * Checks the app's shared components together under the household theme and its resources. One
 * test builds a screen with the Bobby mark, a required name field, a Save button and a status
 * line, then types a name and saves it. The other checks that font and drawable ids in R resolve
 * to loadable resources.
 */
package com.zalvazo.components

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.R
import com.zalvazo.theme.Mode
import com.zalvazo.theme.ZalvazoTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BaseLayerTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aScreenOfTheAppsPartsTakesTypingAndAClick() {
        compose.setContent {
            ZalvazoTheme(Mode.HOUSEHOLD) {
                var name by remember { mutableStateOf("") }
                var saved by remember { mutableStateOf<String?>(null) }
                ScreenView {
                    BobbyMark()
                    TextField(label = "Name", value = name, onValueChange = { name = it }, required = true)
                    // Blank input disables the button, so Save starts disabled and becomes enabled
                    // once "Ana" is typed.
                    PrimaryButton("Save", enabled = name.isNotBlank()) { saved = name }
                    // The status line is composed only after a save, so "Saved Ana" can appear
                    // only after the click.
                    saved?.let { StatusLine("Saved $it") }
                }
            }
        }
        compose.onNodeWithContentDescription("Bobby").assertIsDisplayed()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // The required field is read out with its suffix; the visible asterisk is not.
        compose.onNodeWithContentDescription("Name (required)").performTextInput("Ana")
        compose.onNodeWithContentDescription("Name (required)").assert(hasText("Ana"))
        compose.onNodeWithText("Save").assertIsEnabled().performClick()
        compose.onNodeWithText("Saved Ana").assertIsDisplayed()
    }

    @Test
    fun fontsAndDrawablesResolveThroughR() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("figtree", context.resources.getResourceEntryName(R.font.figtree))
        // A non-null result means the font file loads, not only that its id exists.
        assertNotNull(ResourcesCompat.getFont(context, R.font.newsreader))
        assertNotNull(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_nav_home, null))
    }
}
