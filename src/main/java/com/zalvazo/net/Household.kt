/*
 * Holds a serializable household record whose optional closure fields default to null and personal
 * flag to false.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class Household(
    val id: String,
    val name: String,
    val role: String,
    val closedAt: String? = null,
    val closedBy: String? = null,
    val isPersonal: Boolean = false,
) {
    /**
     * Derived only from closedAt, so closedBy has no effect on this check.
     */
    val isClosed: Boolean get() = closedAt != null
}
