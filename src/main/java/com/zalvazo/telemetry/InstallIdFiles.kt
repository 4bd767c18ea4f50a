package com.zalvazo.telemetry

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide interning of [InstallIdStore]'s backing [DataStore] files.
 *
 * DataStore rejects two live instances over the same on-disk file, so every
 * [InstallIdStore] over the same name shares one underlying [DataStore].
 */
internal object InstallIdFiles {
    private val instances = ConcurrentHashMap<String, DataStore<Preferences>>()

    /**
     * The [DataStore] shared between every [InstallIdStore] instance over the
     * same [name]. The store is put with [ConcurrentHashMap.putIfAbsent]
     * semantics and every caller gets whichever store actually won.
     */
    fun forName(
        context: Context,
        name: String,
    ): DataStore<Preferences> {
        // Fast path: an existing store is returned without building a new one.
        instances[name]?.let { return it }
        val fresh =
            PreferenceDataStoreFactory.create(
                produceFile = { context.applicationContext.preferencesDataStoreFile(name) },
            )
        // Racing callers may each build a store. Only the putIfAbsent winner is kept and returned,
        // so every caller sees a single instance per name.
        return instances.putIfAbsent(name, fresh) ?: fresh
    }
}
