/*
 * kotlinx.serialization data class holding kind, optional title, bobbyMode and visibility, which
 * defaults to null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class OpenThreadBody(
    val kind: String,
    val title: String?,
    val bobbyMode: String,
    val visibility: String? = null,
)
