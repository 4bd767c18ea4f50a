package com.zalvazo.vision

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * How a picture is read, in preference order: on this phone, on the server,
 * and as text alone as a last resort.
 */
data class PictureReading(
    val draft: VisionDraft?,
    val reader: PictureReader?,
    val problem: String?,
) {
    companion object {
        /**
         * How one picture is read. The order is device, then server, then text
         * alone, and each step runs only when the step before it threw.
         */
        suspend fun read(
            deviceReady: Boolean,
            device: suspend () -> VisionDraft,
            server: suspend () -> Pair<VisionDraft, String>,
            text: suspend () -> String,
        ): PictureReading {
            // When false, the device step is skipped and the server is tried first.
            if (deviceReady) {
                try {
                    return PictureReading(device(), PictureReader.DEVICE, null)
                } catch (e: CancellationException) {
                    // CancellationException is an Exception, so this rethrow keeps a cancelled
                    // coroutine from falling through to the server.
                    throw e
                } catch (_: Exception) {
                    // The model could not be read off this phone. The server is
                    // the next place to look.
                }
            }
            try {
                val (draft, source) = server()
                return PictureReading(draft, PictureReader.fromProviderSource(source), null)
            } catch (e: CancellationException) {
                // Same rethrow, so cancellation never reaches the text-only fallback.
                throw e
            } catch (_: Exception) {
                // The server could not read the picture. Keep whatever words are
                // printed on it as a draft.
            }
            val words = try {
                text()
            } catch (e: CancellationException) {
                // A failed text read counts as no words, which leads to the no-draft answer below.
                throw e
            } catch (_: Exception) {
                ""
            }
            // Blank or failed text yields neither a draft nor a reader, only the problem message.
            return if (words.isBlank()) {
                PictureReading(
                    null,
                    null,
                    "The model could not be loaded. You can retry or ask your hosted model to read the picture.",
                )
            } else {
                PictureReading(
                    ocrDraft(words),
                    PictureReader.TEXT,
                    "The server could not read this photograph. This draft is only the text found on this phone.",
                )
            }
        }

        fun ocrDraft(words: String): VisionDraft =
            VisionDraft(
                kind = "document",
                text = words.take(12_000),
                fieldSources = mapOf("text" to "device_model"),
                provenance = buildJsonObject {
                    put("source", "device_model")
                    put("model_id", "mlkit-text-recognition")
                    put("model_version", "16.0.1")
                    put("runtime_version", "ML Kit")
                },
            )
    }
}
