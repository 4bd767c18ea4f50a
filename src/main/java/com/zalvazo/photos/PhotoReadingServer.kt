package com.zalvazo.photos

import kotlinx.serialization.json.JsonObject

/**
 * The slice of the server that reading photos uses.
 */
interface PhotoReadingServer {
    /** Whether this phone reads photos itself. */
    suspend fun reportPhotoReading(reads: Boolean, deviceId: String)

    /** Store the reading of one asset. */
    suspend fun storeRead(
        draft: JsonObject,
        frameCount: Int?,
        assetId: String,
        deviceId: String,
        householdId: String,
    )

    /** Hand the server the frames of a video, to read. */
    suspend fun sendFrames(frames: List<ByteArray>, assetId: String, householdId: String)
}
