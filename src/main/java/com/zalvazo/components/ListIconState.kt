package com.zalvazo.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zalvazo.net.ApiError
import com.zalvazo.net.ListsApi
import com.zalvazo.net.householdErrorMessage

import java.util.concurrent.CancellationException

/**
 * The icon picker's working state: the committed icon, whether a change is in flight, and the
 * note shown after a failed change.
 */
internal class ListIconState(
    private val api: ListsApi,
    val householdId: String,
    val listId: String,
    initial: String?,
) {
    /** The committed icon, or null meaning "the kind default". */
    var icon: String? by mutableStateOf(initial)
        private set

    var working: Boolean by mutableStateOf(false)
        private set

    var note: String by mutableStateOf("")
        private set

    /**
     * Commit [value] (null clears it). The committed icon changes only once the call succeeds; on
     * an error it is left as it was and [note] explains the failure. Returns whether the write
     * completed; a call made while another is in flight returns false right away.
     */
    suspend fun set(value: String?): Boolean {
        if (working) return false
        // Clears the previous failure so a new attempt starts without it.
        note = ""
        working = true
        return try {
            val answer = api.setIcon(householdId, listId, value)
            // Prefer the echoed icon; a null echo may be an absent field, so fall back to the value sent.
            icon = answer.icon ?: value
            true
        } catch (e: CancellationException) {
            // Rethrown so a cancelled caller is not caught by the general handler below and shown
            // as a failure note.
            throw e
        } catch (e: ApiError) {
            note =
                when (e.status) {
                    // These codes show only the server's message, without a retry prompt.
                    403, 409 -> householdErrorMessage(e)
                    422 -> "Couldn’t change the icon. Try again."
                    else -> "Couldn’t change the icon. Try again. ${householdErrorMessage(e)}"
                }
            false
        } catch (e: Exception) {
            note = "Couldn’t change the icon. Try again. ${householdErrorMessage(e)}"
            false
        } finally {
            // Cleared on every outcome, cancellation included; a stuck flag would block every
            // later set and adopt.
            working = false
        }
    }

    /** Take a freshly read icon as the committed one, unless a change is in flight. */
    fun adopt(value: String?) {
        // While a change is in flight, a fresh read may predate it, so adopting it could overwrite
        // the result about to land.
        if (!working) icon = value
    }
}
