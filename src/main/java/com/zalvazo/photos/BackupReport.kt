package com.zalvazo.photos

/**
 * What one upload attempt produced, as the caller needs to see it: the hash
 * of the bytes, how the attempt ended, and the browse copy if one was made.
 */
data class BackupReport(
    val contentHash: String?,
    val outcome: BackupOutcome,
    val browse: ByteArray? = null,
)
