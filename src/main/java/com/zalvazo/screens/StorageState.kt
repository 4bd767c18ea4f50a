/*
 * Models storage connection status as a closed set of cases; each case reports a fixed lowercase
 * name, and only the verified, failed and error cases carry data.
 */
package com.zalvazo.screens

import com.zalvazo.net.StorageSettings

/**
 * Storage connection state.
 */
sealed interface StorageState {
    /**
     * Constant per case, so callers can tell cases apart without a type check.
     */
    val name: String

    data object Unconfigured : StorageState {
        override val name: String get() = "unconfigured"
    }

    data object ReadOnly : StorageState {
        override val name: String get() = "readOnly"
    }

    data object Loading : StorageState {
        override val name: String get() = "loading"
    }

    data object Verifying : StorageState {
        override val name: String get() = "verifying"
    }

    data class Verified(val settings: StorageSettings) : StorageState {
        override val name: String get() = "verified"
    }

    /**
     * Message is nullable here, unlike in Error, which also holds no settings.
     */
    data class Failed(val settings: StorageSettings, val message: String?) : StorageState {
        override val name: String get() = "failed"
    }

    data class Error(val message: String) : StorageState {
        override val name: String get() = "error"
    }
}
