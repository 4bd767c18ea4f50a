/*
 * Wraps a single recipe URL string as a serializable value.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Serializes as a structure with one url property.
 */
@Serializable
internal data class RecipeLink(val url: String)
