/*
 * Serializable summary of a single recipe book.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be absent from decoded input.
 */
@Serializable
data class RecipeBook(
    val id: String,
    val title: String,
    val ownedByUs: Boolean,
    val ownerHousehold: String? = null,
    val recipeCount: Int = 0,
    val icon: String? = null,
)
