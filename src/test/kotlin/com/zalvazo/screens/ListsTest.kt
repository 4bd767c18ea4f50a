/*
 * Drives the list and recipe-book view models on LiveHome's household. listsOfHome builds a fresh
 * HouseholdListsViewModel on each call, so every call shows the server's lists at that moment.
 * Tests create through one model and check through another, so each result has made a round trip
 * to the backend.
 */
package com.zalvazo.screens

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.AggregateList
import com.zalvazo.net.ListsApi
import com.zalvazo.net.RecipeBooksApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class ListsTest {
    private val live = LiveHome()
    private val api = ListsApi(live.client)

    @After fun stop() = live.stop()

    /**
     * The cast assumes at least one list exists; with none the state is not Populated and the cast
     * throws.
     */
    private fun listsOfHome(): List<AggregateList> = runBlocking {
        val house = HouseholdListsViewModel(api)
        house.load(live.home)
        (house.state.value as HouseholdListsState.Populated).lists
    }

    @Test fun createAList() = runBlocking {
        val made = NewListViewModel(api)
        // The title is given padded and comes back trimmed.
        assertTrue(made.create(live.home.id, "  Hardware store ", null))
        assertEquals(listOf("Hardware store"), listsOfHome().map { it.title })
    }

    @Test fun addCheckAndRemoveAnItem() = runBlocking {
        NewListViewModel(api).create(live.home.id, "Shopping", null)
        val list = listsOfHome().single()
        val items = ListItemsViewModel(api, live.home.id, list.id, list.canWrite)
        items.add(" Milk ")
        // The second add counts as the same item as the first, so a note is set and one item
        // remains.
        items.add("milk")
        assertEquals("That was already on the list, so nothing was added twice.", items.note.value)
        val milk = (items.state.value as ListItemsState.Populated).items.single()
        checkItem(items, milk)
        assertTrue((items.state.value as ListItemsState.Populated).items.single().checked)
        removeItem(items, (items.state.value as ListItemsState.Populated).items.single())
        assertEquals(ListItemsState.Empty, items.state.value)
        // The list is renamed after it is emptied, so a list with no items can still be renamed.
        renameList(items, "Weekly shop")
        assertEquals("Weekly shop", items.detail.value?.title)
        var closed = false
        // The callback reports that the list was removed, and a fresh load of the home then finds
        // no lists.
        removeListAndNotify(items) { closed = true }
        val house = HouseholdListsViewModel(api).apply { load(live.home) }
        assertTrue(closed && house.state.value == HouseholdListsState.Empty)
    }

    @Test fun importARecipeAndFileItInAnotherBook() = runBlocking {
        val made = NewListViewModel(api)
        made.createBook(live.home.id, "Weeknights")
        made.createBook(live.home.id, "Sundays")
        // The destructuring relies on the lists coming back in creation order.
        val (weeknights, sundays) = listsOfHome()
        val book = RecipeBookViewModel(RecipeBooksApi(live.client), live.home.id, weeknights.id, weeknights.canWrite)
        book.load()
        assertTrue(book.importRecipe("https://recipes.example/lemon-pasta-bake"))
        val entry = (book.state.value as RecipeBookState.Populated).entries.single()
        assertEquals("Lemon pasta bake", entry.title)
        // The target is picked from otherBooks, which offers the books other than the one open.
        book.copy(entry, book.otherBooks.value.single { it.id == sundays.id })
        val recipe = RecipeViewModel(RecipeBooksApi(live.client), live.home.id, entry.recipeId!!)
        recipe.load()
        // After the copy, the one recipe belongs to both books, in the order shown.
        assertEquals(listOf("Weeknights", "Sundays"), (recipe.state.value as RecipeState.Populated).recipe.books!!.map { it.title })
        // Removing the entry from this book leaves it empty.
        book.remove(entry)
        assertEquals(RecipeBookState.Empty, book.state.value)
    }
}
