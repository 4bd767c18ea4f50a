package com.zalvazo.vision

/** Reads a photograph into a [VisionDraft] through the given observer. */
class NativeReader(
    private val observe: suspend (ByteArray) -> NativeObservations,
) {
    suspend fun read(picture: ByteArray): VisionDraft {
        val observations = observe(picture)
        // Empty observations fail with IllegalArgumentException instead of producing an empty
        // draft.
        require(!observations.isEmpty) {
            "The model did not return a usable reading. You can edit the recognized text or send the photograph to your hosted model."
        }
        return NativeReading.draft(observations)
    }
}
