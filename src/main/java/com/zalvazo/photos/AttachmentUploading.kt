package com.zalvazo.photos

/**
 * Uploads one prepared file for a household and reports the result.
 */
interface AttachmentUploading {
    /** Stores `bytes` under `householdId`. */
    suspend fun upload(
        bytes: ByteArray,
        filename: String,
        mimeType: String,
        householdId: String,
    ): BackupReport
}
