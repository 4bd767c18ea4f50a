package com.zalvazo.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalvazo.net.FavoriteAnswer
import com.zalvazo.net.ListsApi
import java.util.concurrent.CancellationException

/**
 * Holds the state of a favorite toggle for one list.
 *
 * [on] flips optimistically when tapped, then takes the value the backend answers with.
 * If the write fails or is cancelled, [on] goes back to what it was before the tap.
 */
internal class FavoriteToggleState(
    private val api: ListsApi,
    val householdId: String,
    val listId: String,
    initial: Boolean,
) {
    var on by mutableStateOf(initial)
        private set

    var working by mutableStateOf(false)
        private set

    var note by mutableStateOf("")
        private set

    /**
     * Flips the favorite, or does nothing while a write for this list is in flight.
     * Returns the value the backend now holds; null means a duplicate tap or a failed
     * write. Cancellation is rethrown.
     */
    suspend fun toggle(): Boolean? {
        // Checked here and set before the first suspension, so on one thread a second tap cannot
        // start a parallel write.
        if (working) return null
        val previous = on
        on = !previous
        note = ""
        working = true
        return try {
            // Sends !previous rather than reading on again, so the request matches the optimistic
            // flip.
            val saved: FavoriteAnswer = api.setFavorite(householdId, listId, !previous)
            on = saved.favorite
            saved.favorite
        } catch (cancelled: CancellationException) {
            // Revert locally and rethrow so the cancellation propagates.
            on = previous
            throw cancelled
        } catch (_: Exception) {
            // The write failed; put the previous value back.
            on = previous
            note = "The favorite did not change. Try again."
            null
        } finally {
            // Runs on success, failure and cancellation; otherwise toggle and adopt would stay
            // blocked.
            working = false
        }
    }

    /**
     * Takes a value from outside, unless a write is in flight.
     */
    fun adopt(value: Boolean) {
        // Ignored mid-write so an outside value cannot overwrite the optimistic one.
        if (working) return
        on = value
    }
}
