/*
 * Serializable payload holding only a title, visible only within this module.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
internal data class NewRecipeBook(val title: String)
