package com.zalvazo.photos

import android.content.Context
import android.content.SharedPreferences

/**
 * What this phone remembers of reading photos.
 *
 * The content hashes of what is done, per household, so a photo already read is skipped.
 *
 * And what was last reported for each device.
 */
class PhotoReadingStore(context: Context) : PhotoReadingStoring {
    /**
     * Keys are "done.<household>" and "reported.<device>", so the two kinds never share a key.
     */
    private val prefs = context.getSharedPreferences("com.zalvazo.photoReading", Context.MODE_PRIVATE)

    /** What is already read in this household. */
    override fun done(householdId: String): Set<String> =
        prefs.getStringSet("done.$householdId", emptySet())?.toSet() ?: emptySet()

    /** Remember that one is read. */
    override fun markDone(contentHash: String, householdId: String) {
        // This writes a new set rather than changing the one read back. A hash that is already
        // present leaves the set as it was. apply() saves in the background.
        prefs.edit().putStringSet("done.$householdId", done(householdId) + contentHash).apply()
    }

    /** What was last reported for this device, or null if nothing was. */
    override fun reported(deviceId: String): Boolean? =
        if (prefs.contains("reported.$deviceId")) prefs.getBoolean("reported.$deviceId", false) else null

    /** Remember what was reported for this device. */
    override fun remember(reported: Boolean, deviceId: String) {
        prefs.edit().putBoolean("reported.$deviceId", reported).apply()
    }
}
