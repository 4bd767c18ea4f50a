package com.zalvazo.net

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Persists [Credentials] encrypted at rest by an AES/GCM key generated in the
 * Android Keystore under [keyAlias]. The ciphertext+IV are handed to a
 * [TokenBlobStore].
 *
 * Caching contract:
 *  - [load] resolves any failure to read or decrypt the blob (corrupt envelope,
 *    Keystore key changed/removed, missing blob) to null-logged-out, then
 *    memoizes that resolution — hit or miss — in the [TokenCaches] entry for the
 *    store name, so later loads are served from memory. Reads are mutex-ordered
 *    against writes/clears through the same entry mutex.
 *  - [save] encrypts and calls [TokenBlobStore.write], wrapping any failure in
 *    [TokenStoreException], then INLINE-updates the cache.
 *  - [clear] latches the cached resolution to logged-out and best-effort removes
 *    the blob bytes; the Keystore key is left in place.
 *
 * Keystore access is lazy, never at construction: the key is fetched or generated
 * only inside [save] and [load], so constructing a store touches nothing
 * Keystore-backed.
 */
class TokenStore(
    name: String,
    private val blobStore: TokenBlobStore,
) : CredentialStore {
    constructor(
        context: Context,
        name: String = "tokens",
        blobStore: TokenBlobStore = DataStoreTokenBlobStore(context, name),
    ) : this(name, blobStore)

    /**
     * One cache entry per store name; the same name also fixes the Keystore alias below, so a
     * cache entry and its key stay paired.
     */
    private val cache = TokenCaches.forName(name)
    /**
     * For example, name "tokens" gives alias "com.zalvazo.tokenstore.tokens", so each name gets
     * its own key.
     */
    private val keyAlias = "com.zalvazo.tokenstore.$name"

    override suspend fun save(credentials: Credentials) {
        val plaintext = JSONObject().apply {
            put("access", credentials.access)
            put("refresh", credentials.refresh)
            put("deviceId", credentials.deviceId)
        }.toString().toByteArray(Charsets.UTF_8)
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val ciphertext = cipher.doFinal(plaintext)
            // The Keystore chose this IV. It is stored beside the ciphertext because decryption
            // cannot proceed without it.
            val iv = cipher.iv
            blobStore.write(ciphertext, iv)
        } catch (e: Exception) {
            // Thrown before the cache is touched, so a failed save leaves the previous resolution
            // in place.
            throw TokenStoreException("token store write failed", e)
        }
        // Inline cache update under the entry lock, so later loads serve these
        // credentials without re-reading the blob.
        cache.mutex.withLock {
            cache.resolved = true
            cache.credentials = credentials
        }
    }

    override suspend fun load(): Credentials? {
        // Already resolved (hit OR miss) → the blob is never re-read.
        cache.mutex.withLock { if (cache.resolved) return cache.credentials }
        // Heavy work outside the lock. Any failure (corrupt blob, changed or wiped
        // Keystore key) resolves to logged-out.
        val credentials = runCatching {
            // A missing blob yields null, which is memoized as logged-out just like a read or
            // decrypt failure.
            blobStore.read()?.let { (ciphertext, iv) ->
                val cipher = Cipher.getInstance(TRANSFORMATION)
                // GCM verifies the tag in doFinal, so a tampered blob or a replaced key throws,
                // and that resolves to null.
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
                // getString throws on a missing field, so a partial object also resolves to
                // logged-out.
                val obj = JSONObject(cipher.doFinal(ciphertext).toString(Charsets.UTF_8))
                Credentials(
                    access = obj.getString("access"),
                    refresh = obj.getString("refresh"),
                    deviceId = obj.getString("deviceId"),
                )
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        cache.mutex.withLock {
            // First resolver wins: a resolution made meanwhile by another caller
            // (or by save/clear) must not be clobbered, so its value is the one served.
            if (!cache.resolved) {
                cache.resolved = true
                cache.credentials = credentials
            }
            // This may differ from the value decoded above when another resolution landed first.
            return cache.credentials
        }
    }

    /**
     * The key survives, so a later save encrypts under the same alias.
     */
    override suspend fun clear() {
        // Latch the cache to logged-out before removing the blob, so a load that
        // resolves after this point serves no credentials.
        cache.mutex.withLock {
            cache.resolved = true
            cache.credentials = null
        }
        // Best-effort blob wipe; failures are ignored.
        runCatching { blobStore.clear() }
    }

    private fun getOrCreateKey(): SecretKey {
        // load(null) must run before the AndroidKeyStore instance can be queried.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        // Reached only when no key exists under the alias; the generated key is persisted under
        // that alias.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                // The Keystore generates a fresh IV for every encryption; `save()`
                // reads it back from cipher.iv and never supplies its own.
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * 128 bits is a 16-byte tag; decryption checks a tag of this length.
         */
        const val GCM_TAG_BITS = 128
    }
}
