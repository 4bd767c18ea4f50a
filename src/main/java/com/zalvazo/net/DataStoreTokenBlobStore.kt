/*
 * Persists an encrypted blob as two string entries in a preferences DataStore obtained from
 * PreferenceFiles for the given name. write and clear each change both entries inside one edit
 * transaction, so readers see the ciphertext and IV updated together.
 */
package com.zalvazo.net

import android.content.Context
import android.util.Base64

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.first

/**
 * Preferences DataStore backed [TokenBlobStore]. Keeps the ciphertext and IV Base64-encoded
 * in a named store; a missing ciphertext or IV makes [read] return null.
 */
internal class DataStoreTokenBlobStore(
    context: Context,
    name: String,
) : TokenBlobStore {
    private val dataStore = PreferenceFiles.forName(context, name)
    private val ciphertextKey = stringPreferencesKey("ciphertext")
    private val ivKey = stringPreferencesKey("iv")

    override suspend fun read(): Pair<ByteArray, ByteArray>? {
        // first() takes a single snapshot of the current preferences rather than observing later
        // changes.
        val preferences = dataStore.data.first()
        val ct = preferences[ciphertextKey] ?: return null
        val iv = preferences[ivKey] ?: return null
        // NO_WRAP decoding mirrors the NO_WRAP encoding used by write.
        return Base64.decode(ct, Base64.NO_WRAP) to Base64.decode(iv, Base64.NO_WRAP)
    }

    override suspend fun write(
        ciphertext: ByteArray,
        iv: ByteArray,
    ) {
        dataStore.edit { preferences ->
            preferences[ciphertextKey] = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
            preferences[ivKey] = Base64.encodeToString(iv, Base64.NO_WRAP)
        }
    }

    override suspend fun clear() {
        // Only these two keys are removed; other entries in the same store stay untouched.
        dataStore.edit { preferences ->
            preferences.remove(ciphertextKey)
            preferences.remove(ivKey)
        }
    }
}
