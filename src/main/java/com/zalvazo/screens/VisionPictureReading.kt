package com.zalvazo.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zalvazo.vision.DeviceVision
import com.zalvazo.vision.NativeReader
import com.zalvazo.vision.PictureReader
import com.zalvazo.vision.PictureReading
import com.zalvazo.vision.VisionDraft
import java.util.concurrent.CancellationException

/**
 * Reads the picked picture and leaves the result in the sheet's state: the bytes, the draft to
 * review, the reader that produced it and any problem to show. [busy] is set for the whole read.
 *
 * A cancelled coroutine is passed on rather than reported, since it is not a failure to show.
 */
suspend fun readPicture(
    vision: DeviceVision,
    uri: Uri,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    review: MutableState<VisionDraft?>,
    bytes: MutableState<ByteArray?>,
    native: NativeReader,
    model: ConversationViewModel,
    reader: MutableState<PictureReader?>,
) {
    // Each read starts from a clean sheet, so a problem or draft from an earlier picture never
    // shows beside this one.
    busy.value = true
    problem.value = null
    review.value = null
    try {
        val image = vision.picture(uri)
        // The bytes are kept before reading, so they stay set even when every reader fails.
        bytes.value = image
        val reading = PictureReading.read(
            true,
            pictureReadAction(native, image),
            pictureReadWithModel(model, image),
            pictureText(image),
        )
        review.value = reading.draft
        reader.value = reading.reader
        problem.value = reading.problem
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Used only when the exception carries no message of its own.
        problem.value = error.message
            ?: "The model could not be loaded. You can retry or ask your hosted model to read the picture."
    } finally {
        // Runs on success, failure and cancellation alike, so the sheet is never left busy.
        busy.value = false
    }
}
