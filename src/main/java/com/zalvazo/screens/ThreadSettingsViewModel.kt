package com.zalvazo.screens

import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatThread
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The per-thread settings sheet model. Title, mode and visibility edits
 * are sent only when they changed, and each returned thread is adopted
 * into [thread]. Deletion is a separate action ([deleteConversation]).
 */
class ThreadSettingsViewModel(
    val household: Household,
    initialThread: ChatThreadSummary,
    private val chat: ChatApi,
    /** The profile's assistant name, for error copy. */
    val assistantName: String? = null,
) {
    private val _thread = MutableStateFlow(initialThread)
    val thread: StateFlow<ChatThreadSummary> = _thread.asStateFlow()

    private val _state = MutableStateFlow<ThreadSettingsState>(ThreadSettingsState.Editing)
    val state: StateFlow<ThreadSettingsState> = _state.asStateFlow()

    /** Edit buffers, seeded from the thread. */
    private val _title = MutableStateFlow(initialThread.title?.trim().orEmpty())
    val title: StateFlow<String> = _title.asStateFlow()
    private val _mode = MutableStateFlow(initialThread.bobbyMode)
    val mode: StateFlow<String> = _mode.asStateFlow()
    private val _visibility = MutableStateFlow(initialThread.visibility)
    val visibility: StateFlow<String?> = _visibility.asStateFlow()

    fun titleChanged(text: String) {
        _title.value = text
        settle()
    }

    fun modePicked(value: String) {
        _mode.value = value
        settle()
    }

    fun visibilityPicked(value: String) {
        _visibility.value = value
        settle()
    }

    /** Any edit returns the sheet to Editing, unless a save is in flight. */
    private fun settle() {
        // Once a save ends in Saved or Error, an edit returns the sheet to Editing.
        if (_state.value !is ThreadSettingsState.Saving) {
            _state.value = ThreadSettingsState.Editing
        }
    }

    /**
     * Both sides are trimmed and a null title counts as empty, so "  Notes " against "Notes" is no
     * change.
     */
    fun titleWouldChange(): Boolean =
        _title.value.trim() != (_thread.value.title?.trim() ?: "")

    fun modeWouldChange(): Boolean =
        _mode.value != _thread.value.bobbyMode

    /**
     * A null visibility buffer never counts as a change.
     */
    fun visibilityWouldChange(): Boolean =
        _visibility.value != null && _visibility.value != _thread.value.visibility

    fun hasChanges(): Boolean =
        titleWouldChange() || modeWouldChange() || visibilityWouldChange()

    /** Send only the changed fields, in the order title, visibility, mode,
     *  and adopt each result into [thread]. */
    suspend fun save() {
        // A second save while one is in flight, or a save with nothing changed, returns without
        // touching the state.
        if (_state.value is ThreadSettingsState.Saving || !hasChanges()) return
        _state.value = ThreadSettingsState.Saving
        // Each call adopts its result before the next one runs. If a later call fails, [thread]
        // already holds the earlier ones, so a retry sends only the fields that still differ.
        try {
            if (titleWouldChange()) {
                // The untrimmed buffer is sent. Only the comparison trims.
                adopt(chat.renameThread(household.id, _thread.value.id, _title.value))
                // Re-seed the buffer from the server's echo.
                _title.value = _thread.value.title?.trim().orEmpty()
            }
            // A null buffer sends nothing. The comparison uses [thread] as updated by the rename
            // above.
            _visibility.value?.takeIf { it != _thread.value.visibility }?.let { v ->
                adopt(chat.setVisibility(household.id, _thread.value.id, v), v)
            }
            if (modeWouldChange()) {
                adopt(chat.setBobbyMode(household.id, _thread.value.id, _mode.value))
                _mode.value = _thread.value.bobbyMode
            }
            _state.value = ThreadSettingsState.Saved
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is never shown as an Error message.
            throw e
        } catch (e: Exception) {
            _state.value = ThreadSettingsState.Error(householdErrorMessage(e, assistantName))
        }
    }

    /** Delete the conversation. Returns true on success; false if a save
     *  is in flight or the delete failed. */
    suspend fun deleteConversation(): Boolean {
        // This shares the Saving state with [save], so each action blocks the other.
        if (_state.value == ThreadSettingsState.Saving) return false
        _state.value = ThreadSettingsState.Saving
        return try {
            chat.deleteThread(household.id, _thread.value.id)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = ThreadSettingsState.Error(householdErrorMessage(e, assistantName))
            false
        }
    }

    /**
     * Adopt an edit result into the cached summary. ChatThread carries no
     * visibility, so a visibility save re-stamps the requested value, while
     * kind, title, mode and update time come from the echo.
     */
    private fun adopt(updated: ChatThread, visibility: String? = null) {
        // Without a visibility argument, the cached visibility is kept.
        _thread.value = _thread.value.copy(
            kind = updated.kind,
            title = updated.title,
            bobbyMode = updated.bobbyMode,
            updatedAt = updated.updatedAt,
            visibility = visibility ?: _thread.value.visibility,
        )
    }
}
