package com.zalvazo.vision

/**
 * Structured facts extracted from one photograph, turned into a reading by [NativeReading].
 */
data class NativeObservations(
    val text: String = "",
    val labels: List<String> = emptyList(),
    val description: String? = null,
) {
    /**
     * Usable if any one of text, labels or description has content.
     */
    val isEmpty: Boolean
        get() = text.isBlank() && labels.isEmpty() && description.isNullOrBlank()
}
