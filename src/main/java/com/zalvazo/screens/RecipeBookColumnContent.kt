/*
 * Holds seven captured values and acts as a function of column scope, composer and change flags,
 * so the column body can be passed wherever such content is expected.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zalvazo.theme.ThemeColors

/**
 * Column content that hands its captured state to [recipeBookColumnContent].
 */
class RecipeBookColumnContent(
    val flag: Boolean,
    val items: List<*>,
    val action: Function0<*>,
    val state: MutableState<*>,
    val firstHandler: Function1<*, *>,
    val secondHandler: Function1<*, *>,
    val colors: ThemeColors
) : Function3<ColumnScope, Composer, Int, Any?> {

    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int): Any? {
        // Stored fields go first, in constructor order, followed by the three call arguments
        // passed through unchanged.
        return recipeBookColumnContent(flag, items, action, state, firstHandler, secondHandler, colors, columnScope, composer, changed)
    }
}
