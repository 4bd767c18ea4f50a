package com.zalvazo.photos

/**
 * The null library: no grant, no albums, no assets, and every read returns an empty result.
 */
class EmptyDeviceLibrary : DeviceLibrary {
    override suspend fun grant(): LibraryGrant = LibraryGrant.NONE

    override suspend fun requestGrant(): LibraryGrant = LibraryGrant.NONE

    override suspend fun albums(): List<LibraryAlbum> = emptyList()

    override suspend fun assets(albumIds: List<String>): List<DeviceAsset> = emptyList()

    /**
     * An empty array, not a failure, so every id yields zero bytes.
     */
    override suspend fun bytes(assetId: String): ByteArray = ByteArray(0)

    /**
     * Reports false because nothing is ever removed.
     */
    override suspend fun removeFromDevice(assetId: String): Boolean = false

    /**
     * Null rather than 0: the count is absent, not zero.
     */
    override suspend fun withheldCount(): Int? = null
}
