package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Every property except kind has a default, so decoding fails only when kind is missing; absent
 * flags stay null rather than false.
 */
@Serializable
data class ListField(
    val id: String = "",
    val listTypeId: String? = null,
    val slug: String = "",
    val label: String = "",
    val position: Int? = null,
    val kind: String,
    val options: List<String>? = null,
    val required: Boolean? = null,
    val isPrivate: Boolean? = null,
    val alerts: Boolean? = null,
    val isSeeded: Boolean? = null,
    val columnName: String? = null,
    val removed: Boolean? = null,
) {
    /** Whether this field takes input: not bound to a column, not removed, and of a kind the composer accepts. */
    val acceptsInput: Boolean get() = columnName == null && removed != true && ListFieldKinds.composerAccepts(kind)
}
