package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.vision.PictureReader
import com.zalvazo.vision.VisionDraft
import java.util.concurrent.CancellationException

/**
 * Reads the chosen picture with the model and records which reader answered.
 *
 * The reading is merged into the draft under review (or the pending one) through
 * [VisionDraft.rechecked]; when there is no draft, or the merge yields nothing, the
 * new reading is used as it is. A failure shows its message, or a fallback line
 * when it has none.
 */
internal suspend fun readPicture(
    model: ConversationViewModel,
    picture: ByteArray,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    review: MutableState<VisionDraft?>,
    pending: State<VisionDraft?>,
    reader: MutableState<PictureReader?>,
) {
    busy.value = true
    // A retry clears the previous failure before reading again.
    problem.value = null
    try {
        val current = review.value ?: pending.value
        val (draft, source) = model.readVisionReporting(picture, current)
        val merged = current?.rechecked(draft) ?: draft
        review.value = merged
        reader.value = PictureReader.fromProviderSource(source)
    } catch (e: CancellationException) {
        // Cancellation must propagate, otherwise a cancelled read would appear as a problem
        // message and the caller would not stop.
        throw e
    } catch (e: Exception) {
        problem.value = e.message
            ?: "The model could not be loaded. You can retry or ask your hosted model to read the picture."
    } finally {
        // Cleared on success, failure and cancellation alike, so the screen never stays busy.
        busy.value = false
    }
}
