package com.zalvazo.photos

/**
 * Sends one prepared picture for a household.
 */
interface PictureUploading {
    /**
     * One call sends one picture, and its outcome comes back as a BackupReport.
     */
    suspend fun upload(picture: PreparedPicture, householdId: String): BackupReport
}
