/*
 * Snapshot of a download's phase, byte count, verification flag, attempts, and failure with its
 * code.
 */
package com.zalvazo.vision

data class DownloadJob(
    val phase: Phase,
    val bytes: Long = 0,
    val verifying: Boolean = false,
    val attempts: Int = 0,
    val failure: DownloadFailure? = null,
    val code: Int = 0,
) {
    enum class Phase { WAITING, RUNNING, SUCCEEDED, FAILED, CANCELLED }
}
