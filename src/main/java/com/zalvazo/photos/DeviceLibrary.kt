package com.zalvazo.photos

import java.io.File

/**
 * Everything the app needs from a photo library, however it is reached.
 * Call sites never need to know which implementation they have.
 */
interface DeviceLibrary {
    /** Resolves when the app holds access, however that arrives. */
    suspend fun requestGrant(): LibraryGrant

    /** What survives from an earlier grant, without asking anybody. */
    suspend fun grant(): LibraryGrant

    suspend fun albums(): List<LibraryAlbum>

    /** Photos and videos in the given albums. */
    suspend fun assets(albumIds: List<String>): List<DeviceAsset>

    suspend fun bytes(assetId: String): ByteArray

    /**
     * Copies the asset's bytes into a temporary file and hands back the file.
     *
     * The default holds the whole asset in memory, which is costly for video;
     * implementations that can stream should override it.
     */
    suspend fun exportFile(assetId: String): File {
        // A null suffix gives the default ".tmp". The caller owns the returned file; it is
        // only deleted here when the copy fails.
        val staged = File.createTempFile("rb-export-", null)
        try {
            // This reads the whole asset into memory before writing, which is why streaming
            // implementations should override it.
            staged.writeBytes(bytes(assetId))
        } catch (e: Throwable) {
            staged.delete()
            throw e
        }
        return staged
    }

    /** Removes the asset from the phone, where the library can, and returns whether it was removed. */
    suspend fun removeFromDevice(assetId: String): Boolean

    /**
     * The amount of this library that the grant does not reach, where the
     * library can say.
     *
     * Null where it cannot be told at all - not zero, because "none" and "we were
     * not told" are different facts.
     */
    suspend fun withheldCount(): Int?

    /**
     * A copy of the photo small enough to send whole.
     *
     * Null means "send none"; the default never makes one.
     */
    suspend fun browseCopy(assetId: String): BrowseCopy? = null
}
