package com.zalvazo.net

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Shared registry of preference [androidx.datastore.core.DataStore] instances, keyed by file name,
 * so that each file is opened by a single store.
 */
internal object PreferenceFiles {
    private val instances = ConcurrentHashMap<String, DataStore<Preferences>>()

    /**
     * Racing callers may each create a store, but putIfAbsent keeps only the first, and every
     * caller returns the registered one, so each name yields one shared store.
     */
    fun forName(context: Context, name: String): DataStore<Preferences> =
        instances[name] ?: PreferenceDataStoreFactory
            .create { context.applicationContext.preferencesDataStoreFile(name) }
            .also { i -> instances.putIfAbsent(name, i) }
            .let { instances[name]!! }
}
