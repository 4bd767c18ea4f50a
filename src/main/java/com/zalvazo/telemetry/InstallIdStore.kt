package com.zalvazo.telemetry

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Mints the install id lazily and keeps it encrypted in a Preferences
 * [DataStore], under an AES-GCM key held in the Android Keystore.
 *
 * [installId] is safe to call concurrently: only the first call with an empty
 * store mints and writes; every other caller waits on [mutex] and gets the id
 * that first call minted.
 */
public class InstallIdStore(
    context: Context,
    name: String = "telemetry",
) : InstallIdSource {
    /**
     * The unlocked check skips the mutex once an id is known. The check inside the lock catches an
     * id set by a caller that held the lock first.
     */
    override suspend fun installId(): String =
        cached ?: mutex.withLock {
            // A missing or undecryptable entry mints a new UUID. If that write fails, the id still
            // serves this process but is re-minted after restart.
            cached
                ?: (read() ?: UUID.randomUUID().toString().also { write(it) })
                    .also { cached = it }
        }

    /**
     * Shared through InstallIdFiles, because two DataStores over one file would be rejected.
     */
    private val dataStore: DataStore<Preferences> = InstallIdFiles.forName(context, name)
    /**
     * The alias includes name, so each store has its own key.
     */
    private val keyAlias: String = "com.zalvazo.installid.$name"
    private val ciphertextKey: Preferences.Key<String> = stringPreferencesKey("ciphertext")
    private val ivKey: Preferences.Key<String> = stringPreferencesKey("iv")
    private val mutex: Mutex = Mutex()

    /**
     * Volatile so the unlocked read sees the id assigned under the lock.
     */
    @Volatile
    private var cached: String? = null

    private suspend fun read(): String? =
        runCatching {
            val prefs = dataStore.data.first()
            // Returning from inside runCatching makes read yield null when either entry is absent.
            val ciphertext = Base64.decode(prefs[ciphertextKey] ?: return null, Base64.NO_WRAP)
            val iv = Base64.decode(prefs[ivKey] ?: return null, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The stored IV and a matching tag length are needed to decrypt.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        }.getOrNull()

    private suspend fun write(id: String) {
        runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, because randomized encryption requires the Keystore to pick a fresh
            // one. It is read back from cipher.iv below.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val ciphertext = cipher.doFinal(id.toByteArray(Charsets.UTF_8))
            dataStore.edit { prefs ->
                prefs[ciphertextKey] = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
                prefs[ivKey] = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            }
        }
    }

    /**
     * The Keystore-backed AES-GCM key guarding the stored id, minted once.
     * No user-auth requirement, so the id stays readable without the user
     * unlocking.
     */
    private fun getOrCreateKey(): SecretKey {
        // load(null) is required before AndroidKeyStore can be queried.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec
                .Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val GCM_TAG_BITS: Int = 128
        const val TRANSFORMATION: String = "AES/GCM/NoPadding"
    }
}
