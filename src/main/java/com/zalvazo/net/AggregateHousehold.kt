package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A household together with the role, safe-mode flag and capability flags
 * that apply to it.
 */
@Serializable
data class AggregateHousehold(
    val id: String,
    val name: String,
    val role: String,
    val safeMode: Boolean = false,
    val capabilities: List<String> = emptyList(),
    val isPersonal: Boolean = false,
) {
    /**
     * Exact, case-sensitive match; with the default empty list every capability check returns
     * false.
     */
    fun holds(capability: String): Boolean = capabilities.contains(capability)
}
