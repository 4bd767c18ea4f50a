/*
 * Tests household configuration view-models and the address editor for one person who makes a
 * single household through Homes. Most tests call view-model methods inside runBlocking and read
 * their state flows right after, so each call has finished its request before the assertion. Only
 * the address editor test composes UI; it runs the main looper by hand while polling, since the
 * backend answers in real time on its own thread.
 */
package com.zalvazo.screens

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.HouseholdAddressApi
import com.zalvazo.net.ListsApi
import com.zalvazo.net.ThreadCategoriesApi
import com.zalvazo.net.ToolsApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A household's configuration, list types and fields, and the household address editor. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class ConfigurationTest {
    // Effects resume on the main looper, as on a device, so the address editor's dialog sees what its reads set.
    @get:Rule val compose = createComposeRule(kotlinx.coroutines.Dispatchers.Main)
    /**
     * Torn down in stop; the person's client, api and store below are what every view-model in
     * this class is built from.
     */
    private val homes = Homes()
    private val sam = homes.Person("Sam")
    private val home = sam.makes("Maple Street")

    @After fun stop() = homes.stop()

    @Test fun turnAToolOffForTheHousehold() = runBlocking {
        val tools = ToolsViewModel(home, ToolsApi(sam.client), null).apply { load() }
        // The lists folder is picked by key; turning off its first tool changes only that one,
        // leaving false, true, true.
        val lists = (tools.state.value as ToolsState.Populated).folders.single { it.key == "lists" }
        tools.setEnabled(lists.tools.first(), false)
        val after = (tools.state.value as ToolsState.Populated).folders.single { it.key == "lists" }
        assertEquals(listOf(false, true, true), after.tools.map { it.enabled })
    }

    @Test fun createRenameReorderAndDeleteThreadCategories() = runBlocking {
        val model = HomeThreadSettingsViewModel(home, ThreadCategoriesApi(sam.client)).apply { load() }
        // A household starts with no thread categories.
        assertEquals(HomeThreadSettingsState.Empty, model.state.value)
        model.create("Family")
        // " School " is stored trimmed as School; "family" clashes with Family regardless of case
        // and is refused, with a note that quotes the name as typed.
        model.create(" School ")
        model.create("family")
        assertEquals("There is already a category called family.", model.note.value)
        fun names() = (model.state.value as HomeThreadSettingsState.Populated).categories.map { it.name }
        val school = (model.state.value as HomeThreadSettingsState.Populated).categories.last()
        // School was created last, so moving it up swaps it ahead of Family.
        model.move(school, up = true)
        assertEquals(listOf("School", "Family"), names())
        model.rename(school, "Schoolwork")
        // After the rename Family is last again, so deleting the last category leaves only
        // Schoolwork.
        model.delete((model.state.value as HomeThreadSettingsState.Populated).categories.last())
        assertEquals(listOf("Schoolwork"), names())
    }

    @Test fun connectReplaceAndDisconnectOwnStorageAndModel() = runBlocking {
        val storage = StorageViewModel(home, sam.api, sam.store).apply { load() }
        // An http endpoint fails the https check, and the error is reported against the ENDPOINT
        // field.
        storage.edit { it.copy(endpoint = "http://bucket.example", bucket = "photos", region = "eu", accessKeyId = "AK", secret = "s") }
        storage.save()
        assertEquals("The endpoint has to start with https://", storage.errorFor(StorageField.ENDPOINT))
        storage.edit { it.copy(endpoint = "https://bucket.example", secret = "s") }
        storage.save()
        assertTrue(storage.state.value is StorageState.Verified)
        // replace clears the secret from the form, so a new one has to be entered.
        storage.replace()
        assertEquals("", storage.form.value.secret)
        val model = ModelViewModel(home, sam.api, sam.store).apply { load() }
        model.choose(ModelChoice.OWN)
        model.edit { it.copy(endpoint = "https://models.example/v1", model = "small", apiKey = "k") }
        model.save()
        val destinations = DestinationsViewModel(home, sam.api, sam.store).apply { load() }
        // With both storage and model set to the household's own, the destinations read OWN for
        // each.
        assertEquals(DestinationsState.Populated(DestinationState.OWN, DestinationState.OWN), destinations.state.value)
        storage.disconnect()
        model.disconnect()
        // Disconnecting returns storage to Unconfigured and the model to Managed.
        assertEquals(StorageState.Unconfigured to ModelState.Managed, storage.state.value to model.state.value)
    }

    @Test fun disconnectingAsksForTheWordDeleteTypedExactly() {
        assertTrue(typedDeleteMatches("delete"))
        // Only the exact lowercase word passes: a capital letter or a trailing space both fail.
        assertFalse(typedDeleteMatches("Delete") || typedDeleteMatches("delete "))
    }

    @Test fun createAListKindAndShapeItsFields() = runBlocking {
        val lists = ListsApi(sam.client)
        val kinds = ListTypesViewModel(home, lists, sam.api).apply { load() }
        kinds.create("Freezer")
        val freezer = (kinds.state.value as ListTypesState.Populated).types.single { it.label == "Freezer" }
        val fields = ListFieldsViewModel(home, freezer, canManage = true, lists).apply { load() }
        // The options text is split on newlines, blank lines are dropped and each option trimmed,
        // giving Top and Bottom; the field's slug comes out as shelf from the label Shelf.
        fields.add("Shelf", "select", "Top\n\n Bottom ", isPrivate = false)
        val shelf = fields.state.value.fields.single()
        assertEquals("shelf" to listOf("Top", "Bottom"), shelf.slug to shelf.options)
        fields.remove(shelf)
        assertEquals(ListFieldsState.Empty, fields.state.value)
    }

    @Test fun editTheHouseholdAddress() {
        var saved = false
        // saved flips only through onSaved, which is what the final wait waits for.
        compose.setContent { HouseholdAddressEditor(sam.client, home.id, onClose = {}, onSaved = { saved = true }) }
        // The stand-in answers on its own thread, in real time; the compose clock is virtual.
        fun waitFor(done: () -> Boolean) = compose.waitUntil(30_000) {
            // The sleep gives the backend thread wall time to answer; idling the main looper then
            // runs the coroutines resumed on it before done is checked.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            done()
        }
        waitFor { compose.onAllNodes(hasText("Street address")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Street address").performTextInput("12 Maple Street")
        compose.onNodeWithText("Save address").performScrollTo().performClick()
        waitFor { saved }
        // The address is read back from the server, not from the editor's own state.
        assertEquals("12 Maple Street", runBlocking { HouseholdAddressApi(sam.client).read(home.id).household?.addressLine1 })
    }
}
