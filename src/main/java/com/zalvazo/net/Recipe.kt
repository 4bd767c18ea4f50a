package com.zalvazo.net

import kotlinx.serialization.Serializable

// ─── Recipes ────────────────────────────────────────────────────────────────

@Serializable
data class Recipe(
    val id: String,
    val title: String,
    val ingredients: List<String>? = null,
    val steps: String? = null,
    val serves: String? = null,
    val source: String? = null,
    val sourceUrl: String? = null,
    val books: List<RecipeBookRef>? = null,
)
