/*
 * Holds the state for making a new list or recipe book and exposes it as read-only state flows.
 * loadTypes fills types from the API, and falls back to an empty list if the call fails. create
 * and createBook both use the working flag to stop overlapping requests. Each one clears note
 * first, then writes created on success or a message into note on failure.
 */
package com.zalvazo.screens

import com.zalvazo.net.ListStub
import com.zalvazo.net.ListType
import com.zalvazo.net.ListsApi
import com.zalvazo.net.NewList
import com.zalvazo.net.RecipeBooksApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NewListViewModel(private val api: ListsApi) {
    /**
     * Stays null until loadTypes finishes, so null means the types are not loaded yet.
     */
    private val _types = MutableStateFlow<List<ListType>?>(null)
    val types: StateFlow<List<ListType>?> = _types.asStateFlow()

    private val _note = MutableStateFlow("")
    val note: StateFlow<String> = _note.asStateFlow()

    private val _working = MutableStateFlow(false)
    val working: StateFlow<Boolean> = _working.asStateFlow()

    /** Set after a list is made. */
    private val _created = MutableStateFlow<ListStub?>(null)
    val created: StateFlow<ListStub?> = _created.asStateFlow()

    suspend fun loadTypes(householdId: String) {
        val all = try {
            api.listTypes(householdId)
        } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
        _types.value = ListTypesViewModel.pickable(all)
    }

    /** True when a list was made. */
    suspend fun create(householdId: String, title: String, typeId: String?): Boolean {
        val clean = title.trim()
        // A blank title, or a request already in progress, returns false without changing any
        // state; for example, "  " trims to empty.
        if (clean.isEmpty() || _working.value) return false
        _note.value = ""
        _working.value = true
        return try {
            val made = api.createList(householdId, NewList(clean, typeId))
            _created.value = made
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _note.value = ListTypesViewModel.refusal(e, "That list was not made.")
            false
        } finally {
            // Runs on success, failure and cancellation, so working never stays stuck at true.
            _working.value = false
        }
    }

    /**
     * Makes a recipe book and hands it back as a list. True when one was made.
     */
    suspend fun createBook(householdId: String, title: String): Boolean {
        val clean = title.trim()
        if (clean.isEmpty() || _working.value) return false
        _note.value = ""
        _working.value = true
        return try {
            // Builds the recipe books API on the same client the lists API uses.
            val book = RecipeBooksApi(api.client).createBook(householdId, clean)
            // Wraps the book as a list stub of type "recipes", so anything watching created can
            // treat it like any other new list.
            _created.value = ListStub(book.id, book.title, "recipes")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _note.value = ListTypesViewModel.refusal(e, "That recipe book was not made.")
            false
        } finally {
            _working.value = false
        }
    }
}
