/*
 * Serializable pair of id and title strings; decoding fails if either is missing.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class RecipeBookRef(val id: String, val title: String)
