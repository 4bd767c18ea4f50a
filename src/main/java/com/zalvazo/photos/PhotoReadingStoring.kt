package com.zalvazo.photos

/**
 * What a phone remembers of reading photos.
 */
interface PhotoReadingStoring {
    fun done(householdId: String): Set<String>
    fun markDone(contentHash: String, householdId: String)
    /**
     * Null means nothing was ever reported for the device, which is not the same as false.
     */
    fun reported(deviceId: String): Boolean?
    fun remember(reported: Boolean, deviceId: String)
}
