package com.zalvazo.photos

import android.content.Context
import com.zalvazo.net.PhotosApi

/**
 * One pass of reading a household's photos on this phone.
 */
interface PhotoReadingPass {
    suspend fun run(deviceId: String, entries: List<LedgerEntry>, householdId: String)

    companion object {
        /** The pass this device actually runs. */
        fun forDevice(context: Context, api: PhotosApi, library: DeviceLibrary): PhotoReadingPass {
            // The store and the reader keep the application context, not whatever context the
            // caller passed in.
            val application = context.applicationContext
            val store = PhotoReadingStore(application)
            return object : PhotoReadingPass {
                override suspend fun run(
                    deviceId: String,
                    entries: List<LedgerEntry>,
                    householdId: String,
                ) {
                    val reader = PhotoReader.forDevice(application, api, store, library)
                    // The report goes out before the conditions check, so it is sent even on runs
                    // that then read nothing.
                    reader.report(deviceId)
                    // Only read when the phone's current conditions allow it.
                    if (!PhotoReadingPolicy.mayWorkNow(PhotoReader.conditions(application))) return
                    reader.pass(entries, deviceId, householdId)
                }
            }
        }
    }
}
