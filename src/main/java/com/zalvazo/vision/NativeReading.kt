package com.zalvazo.vision

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.genai.imagedescription.ImageDescriber
import com.google.mlkit.genai.imagedescription.ImageDescriberOptions
import com.google.mlkit.genai.imagedescription.ImageDescription
import com.google.mlkit.genai.imagedescription.ImageDescriptionRequest
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.zalvazo.photos.TextInPicture
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Reads pictures on the phone with ML Kit: text recognition, image labels, and
 * Gemini Nano.
 */
object NativeReading {

    const val available: Boolean = true

    /** Describe the picture right here — the words in it and what is in it. */
    fun live(context: Context): NativeReader {
        // Only the application context is captured, so the reader never holds the caller's
        // context.
        val app = context.applicationContext
        return NativeReader { picture -> observe(app, picture) }
    }

    /** Which tier this phone supports, checked with the describer's feature status. */
    suspend fun tier(context: Context): NativeTier {
        val app = context.applicationContext
        // 3: the image describer is available on this phone.
        return if (describerStatus(app) == 3) {
            NativeTier.GEMINI_NANO
        } else {
            NativeTier.TEXT_AND_LABELS
        }
    }

    /** The sentence that tells the user where their photos are read, each tier its own. */
    fun summary(tier: NativeTier): String = when (tier) {
        NativeTier.GEMINI_NANO ->
            "Photos are read on this phone with Gemini Nano. This includes your backed-up photo " +
                "library. What it can’t read goes to Zalvazo’s server."

        NativeTier.TEXT_AND_LABELS ->
            "Photos in chat are read on this phone with on-device text recognition and image " +
                "labels. Your backed-up photo library is read by Zalvazo’s server."
    }

    /** Turns what the phone saw into a draft: the model's description first, then the words
     * in the picture, then what was pictured. */
    fun draft(seen: NativeObservations): VisionDraft {
        // A blank description is dropped and any other is trimmed, so the caption list holds zero
        // or one entry.
        val caption = seen.description
            ?.takeUnless { it.isBlank() }
            ?.let { listOf(it.trim()) }
            .orEmpty()
        val parts = buildList {
            addAll(caption)
            if (seen.text.isNotBlank()) add(seen.text)
            if (seen.labels.isNotEmpty()) {
                // For example, labels "dog" and "grass" become "Pictured: dog, grass".
                add("Pictured: {labels}".replace("{labels}", seen.labels.joinToString(", ")))
            }
        }
        // The provenance names the GenAI model only when a caption made it into the draft.
        val generated = caption.isNotEmpty()
        // Any recognised text makes the picture a document.
        val kind = if (seen.text.isNotBlank()) "document" else "photo"
        return VisionDraft(
            kind = kind,
            text = parts.joinToString("\n").take(12_000),
            // Both the kind and the text come from the device model.
            fieldSources = mapOf("kind" to "device_model", "text" to "device_model"),
            provenance = buildJsonObject {
                put("source", "device_model")
                put("model_id", if (generated) "mlkit-genai-image-description" else "mlkit-text-labels")
                put("model_version", "android-${Build.VERSION.SDK_INT}")
                put("runtime_version", if (generated) "ML Kit GenAI" else "ML Kit")
            },
        )
    }

    internal suspend fun observe(context: Context, picture: ByteArray): NativeObservations {
        val reading = TextInPicture.read(picture) as? TextInPicture.Reading.Words
        val words = reading?.text ?: ""

        // If the bytes can't be decoded into a bitmap, only the recognised words are returned,
        // with no labels or description.
        val bitmap = withContext(Dispatchers.Default) { TextInPicture.decoded(picture) }
            ?: return NativeObservations(words)

        val labels = try {
            // use() closes the labeler once labels are read. For example, confidences 0.9, 0.7 and
            // 0.5 keep the first two, in that order.
            ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS).use { labeler ->
                with(TextInPicture) { labeler.process(InputImage.fromBitmap(bitmap, 0)).awaited() }
                    .filter { it.confidence >= labelConfidence }
                    .sortedByDescending { it.confidence }
                    .take(labelLimit)
                    .map { it.text.lowercase() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }

        return NativeObservations(words, labels, describe(context, bitmap))
    }

    /** One sentence from Gemini Nano, or null when it can't run here or says nothing. */
    private suspend fun describe(context: Context, bitmap: Bitmap): String? = try {
        val client = describer(context)
        try {
            val status = awaitFuture(client.checkFeatureStatus())
            if (status != 3) {
                null
            } else {
                val request = ImageDescriptionRequest.builder(bitmap).build()
                val description = awaitFuture(client.runInference(request)).description
                description.ifBlank { null }
            }
        } finally {
            client.close()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }

    /** The describer's feature status, or 0 when it can't be asked. */
    private suspend fun describerStatus(context: Context): Int = try {
        val client = describer(context)
        try {
            awaitFuture(client.checkFeatureStatus())
        } finally {
            client.close()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        0
    }

    private fun describer(context: Context): ImageDescriber =
        ImageDescription.getClient(ImageDescriberOptions.builder(context).build())

    /**
     * The listener runs directly on whichever thread completes the future. An ExecutionException
     * is unwrapped so callers see the real cause, and cancelling the coroutine cancels the future.
     */
    private suspend fun <T> awaitFuture(future: ListenableFuture<T>): T =
        suspendCancellableCoroutine { continuation ->
            future.addListener(
                {
                    try {
                        continuation.resume(future.get())
                    } catch (failure: ExecutionException) {
                        continuation.resumeWithException(failure.cause ?: failure)
                    } catch (failure: Throwable) {
                        continuation.resumeWithException(failure)
                    }
                },
                Executor { it.run() },
            )
            continuation.invokeOnCancellation { future.cancel(true) }
        }

    // At most this many labels are kept, most confident first.
    const val labelLimit = 5

    // Labels below this confidence are dropped.
    const val labelConfidence = 0.6f
}
