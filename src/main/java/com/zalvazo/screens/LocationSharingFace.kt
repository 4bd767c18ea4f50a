/*
 * Bundles a body that is loading, shown or an error with its message, plus on, locked and settings
 * flags and text lines.
 */
package com.zalvazo.screens

/**
 * What the Location sharing screen shows.
 */
data class LocationSharingFace(val body: Body, val isOn: Boolean, val isLocked: Boolean,
    val lines: List<String>, val opensSettings: Boolean) {
    sealed interface Body {
        data object Loading : Body
        data object Shown : Body
        data class Error(val message: String) : Body
    }
}
