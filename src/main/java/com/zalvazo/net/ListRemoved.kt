/*
 * Serializable payload carrying a single flag that reports whether a list was removed.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class ListRemoved(val removed: Boolean)
