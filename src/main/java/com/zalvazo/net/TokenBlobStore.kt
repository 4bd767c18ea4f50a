package com.zalvazo.net

/**
 * Storage for the encrypted token blob and its IV.
 */
interface TokenBlobStore {
    /** Returns (encryptedBlob, iv). */
    suspend fun read(): Pair<ByteArray, ByteArray>?
    suspend fun write(ciphertext: ByteArray, iv: ByteArray)
    suspend fun clear()
}
