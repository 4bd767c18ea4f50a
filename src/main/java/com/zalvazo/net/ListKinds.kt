package com.zalvazo.net

/**
 * List kinds with a screen of their own; any other kind opens as a generic list.
 */
internal object ListKinds {
    const val RECIPES = "recipes"

    /** Where a list opens. */
    enum class Opens { RecipeBook, Generic }

    /**
     * Matching is exact and case-sensitive; null opens Generic.
     */
    fun opens(kind: String?): Opens =
        if (kind == RECIPES) Opens.RecipeBook else Opens.Generic
}
