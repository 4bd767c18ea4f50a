package com.zalvazo.photos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Words out of a picture.
 *
 * The words are read on the device, with ML Kit's Latin text recogniser.
 */
object TextInPicture {

    sealed interface Reading {
        /** The words on the picture, in the order they appear. */
        data class Words(val text: String) : Reading

        /** A picture was read, and it had nothing on it. */
        data object Nothing : Reading

        /** The picture could not be read, or the phone cannot read. */
        data object Unavailable : Reading
    }

    suspend fun read(picture: ByteArray): Reading = withContext(Dispatchers.Default) {
        // Bytes that do not decode to a bitmap cannot be read.
        val bitmap = decoded(picture)
            ?: return@withContext Reading.Unavailable

        val text: Text = try {
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).use { recogniser ->
                recogniser.process(InputImage.fromBitmap(bitmap, 0))
                    .awaited()
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller is not turned into Unavailable by the catch
            // below.
            throw e
        } catch (_: Throwable) {
            // Any failure of recognition, Error or Exception, means the words
            // were not read.
            return@withContext Reading.Unavailable
        }

        // Lines in block order, one per line of the result.
        val lines = text.textBlocks.flatMap { block -> block.lines }.map { it.text }
        // No lines gives Nothing, never an empty Words.
        if (lines.isEmpty()) Reading.Nothing else Reading.Words(lines.joinToString("\n"))
    }

    /**
     * The sentence that says what a reading did not give, or null when it
     * gave words.
     */
    fun note(reading: Reading): String? = when (reading) {
        is Reading.Words -> null

        Reading.Nothing -> "No words were found in that picture."

        Reading.Unavailable -> "This phone cannot read words out of a picture."
    }

    /**
     * What the words add to a sentence that is already being written.
     *
     * Appended rather than substituted, after a blank line, so what was typed
     * is kept.
     */
    fun draft(existing: String, plus: Reading): String {
        // Any reading without words returns the existing text as given, untrimmed.
        val words = (plus as? Reading.Words)?.text ?: return existing
        val before = existing.trim()
        // Existing "  hi " and words "A" give "hi", a blank line, then "A"; blank existing text
        // gives the words alone.
        return if (before.isEmpty()) words else "$before\n\n$words"
    }

    internal fun decoded(picture: ByteArray): Bitmap? = try {
        // Undecodable bytes give null here as well as by exception.
        BitmapFactory.decodeByteArray(picture, 0, picture.size)
    } catch (_: Throwable) {
        // A picture that fails to decode, for whatever reason, is not read.
        null
    }

    /**
     * Suspends until the task reports success, failure or cancellation; a failure is thrown from
     * this call.
     */
    internal suspend fun <T> Task<T>.awaited(): T = suspendCancellableCoroutine { go ->
        addOnSuccessListener { go.resume(it) }
        addOnFailureListener { go.resumeWithException(it) }
        // A cancelled task cancels the waiting coroutine rather than resuming it.
        addOnCanceledListener { go.cancel() }
    }
}
