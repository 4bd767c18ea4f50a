/*
 * Holds the screen state for one household recipe book and runs its reads and changes through
 * RecipeBooksApi. load fetches the book and its recipes into state, then fills otherBooks with the
 * household's other owned books as move and copy targets. importRecipe and the remove, move and
 * copy actions share the working flag so that a second change is turned away while one runs; each
 * sets a note and calls load again after success so the list matches the server. Failures become
 * RecipeBookState values or note text through the companion helpers, and cancellation is rethrown
 * in every catch.
 */
package com.zalvazo.screens

import com.zalvazo.net.ApiError
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ListsApi
import com.zalvazo.net.RecipeBook
import com.zalvazo.net.RecipeEntry
import com.zalvazo.net.RecipeBooksApi
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RecipeBookViewModel(
    private val api: RecipeBooksApi,
    val householdId: String,
    val bookId: String,
    val canWrite: Boolean,
) {
    /**
     * Starts as Loading, and only load replaces it.
     */
    private val _state = MutableStateFlow<RecipeBookState>(RecipeBookState.Loading)
    val state: StateFlow<RecipeBookState> = _state.asStateFlow()

    /**
     * Null until the first successful load; a later failed load keeps the last book.
     */
    private val _book = MutableStateFlow<RecipeBook?>(null)
    val book: StateFlow<RecipeBook?> = _book.asStateFlow()

    private val _otherBooks = MutableStateFlow<List<RecipeBook>>(emptyList())
    val otherBooks: StateFlow<List<RecipeBook>> = _otherBooks.asStateFlow()

    private val _note = MutableStateFlow("")
    val note: StateFlow<String> = _note.asStateFlow()

    /**
     * True while an import or a write runs, and reset in finally even on cancellation.
     */
    private val _working = MutableStateFlow(false)
    val working: StateFlow<Boolean> = _working.asStateFlow()

    // Writing needs a writable seat and a book this household owns; a book
    // that has not loaded yet counts as owned.
    val mayWrite: Boolean
        get() = canWrite && _book.value?.ownedByUs != false

    /**
     * A failure here sets an error state and returns early, so otherBooks is left as it was.
     */
    suspend fun load() {
        try {
            val detail = api.book(householdId, bookId)
            _book.value = detail.book
            _state.value = if (detail.recipes.isEmpty()) RecipeBookState.Empty
                else RecipeBookState.Populated(detail.recipes)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Exception) {
            _state.value = failedState(failure)
            return
        }
        // If the other books cannot be read, the book itself has still loaded.
        _otherBooks.value = try {
            // Only books this household owns, without the current one, can be move or copy
            // targets. With owned books A, B and the current C, the result is A, B.
            api.books(householdId).filter { it.ownedByUs && it.id != bookId }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Exception) {
            emptyList()
        }
    }

    /**
     * Brings a recipe in from its page. Returns whether it was brought in.
     */
    suspend fun importRecipe(link: String): Boolean {
        val address = link.trim()
        // A blank link, or a change already running, returns false and leaves the note as it is.
        if (address.isEmpty() || _working.value) return false
        _note.value = "Reading the page. This can take a few seconds."
        _working.value = true
        try {
            val reference = api.importRecipe(householdId, bookId, address)
            _note.value = if (reference.alreadyKept == true)
                "The household already keeps {title}, so that one is in this book now."
                    .replace("{title}", reference.recipe.title)
            else
                "{title} is in this book now.".replace("{title}", reference.recipe.title)
            // load handles its own failures, so a failed reload keeps the success note and still
            // returns true.
            load()
            return true
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Exception) {
            _note.value = RecipeBooksApi.importRefusal(failure)
            return false
        } finally {
            _working.value = false
        }
    }

    /**
     * The empty text clears the note after a successful removal.
     */
    suspend fun remove(entry: RecipeEntry) = write("That recipe was not taken out.") {
        api.remove(householdId, bookId, entry.itemId)
        ""
    }

    suspend fun move(entry: RecipeEntry, target: RecipeBook) {
        // An entry without a recipeId is skipped silently, with no note.
        val recipe = entry.recipeId ?: return
        write("That recipe was not moved.") {
            // Move passes this book as the last argument, which copy leaves out.
            api.file(householdId, target.id, recipe, bookId)
            "{title} moved to {book}.".replace("{title}", entry.title)
                .replace("{book}", target.title)
        }
    }

    suspend fun copy(entry: RecipeEntry, target: RecipeBook) {
        val recipe = entry.recipeId ?: return
        write("That recipe was not copied.") {
            api.file(householdId, target.id, recipe)
            "{title} is in {book} too.".replace("{title}", entry.title)
                .replace("{book}", target.title)
        }
    }

    /**
     * Runs act with the note cleared, shows the text it returns, then reloads. On failure the note
     * comes from refusal, naming this book's owner.
     */
    private suspend fun write(fallback: String, act: suspend () -> String) {
        if (_working.value) return
        _note.value = ""
        _working.value = true
        try {
            _note.value = act()
            load()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Exception) {
            _note.value = refusal(failure, fallback, _book.value?.ownerHousehold)
        } finally {
            _working.value = false
        }
    }

    companion object {
        /**
         * Checks run in order and the first match wins. A 404 ApiError gives Missing, a 403 gives
         * Refused, and anything else gives Error with the household message.
         */
        fun failedState(error: Throwable): RecipeBookState = when {
            // A server without this route shows the book as unavailable.
            ChatApi.routeIsMissing(error) -> RecipeBookState.Unavailable
            error is ApiError && error.status == 404 -> RecipeBookState.Missing
            error is ApiError && error.status == 403 -> RecipeBookState.Refused
            else -> RecipeBookState.Error(householdErrorMessage(error))
        }

        /**
         * For any other failure the fallback comes first, for example "That recipe was not moved."
         * followed by the household message.
         */
        fun refusal(error: Throwable, fallback: String, owner: String?): String = when {
            ListsApi.isRefusalInWords(error) -> householdErrorMessage(error)
            // A change to another household's list is refused; name the owner
            // when it is known.
            ListsApi.isSomebodyElsesList(error) ->
                if (owner != null)
                    "This list belongs to {home}. You can read it here and change it there."
                        .replace("{home}", owner)
                else
                    "You can read this household\u2019s lists. Changing them is not part of your seat."
            else -> "$fallback ${householdErrorMessage(error)}"
        }
    }
}
