package com.zalvazo.net

/**
 * Steps are matched on tool and label; finished ones stay fixed.
 */
data class AnswerStep(
    val tool: String,
    val label: String,
    val done: Boolean,
    /** Optional location purpose for this step; null when absent. */
    val locationPurpose: String? = null,
)
