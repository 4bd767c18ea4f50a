/*
 * Bundles theme colors, a list, two view models, a coroutine scope and many state holders into an
 * object callable with a composer and change flags, so it can serve as composable content. Each
 * call forwards every stored value, then both call arguments, to recipeBookScreenContent and
 * returns its result.
 */
package com.zalvazo.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zalvazo.net.AggregateList
import com.zalvazo.theme.ThemeColors

import kotlinx.coroutines.CoroutineScope

/**
 * Composable content that hands its captured screen state to [recipeBookScreenContent].
 */
class RecipeBookScreenContent(
    val colors: ThemeColors,
    val aggregateList: AggregateList,
    val model: RecipeBookViewModel,
    val text: String,
    val flag: Boolean,
    val firstState: State<*>,
    val secondState: State<*>,
    val thirdState: State<*>,
    val scope: CoroutineScope,
    val fourthState: State<*>,
    val fifthState: State<*>,
    val firstMutableState: MutableState<*>,
    val secondMutableState: MutableState<*>,
    val thirdMutableState: MutableState<*>,
    val manage: ListItemsViewModel,
    val action: Function0<*>,
    val fourthMutableState: MutableState<*>,
    val sixthState: State<*>,
    val seventhState: State<*>,
    val eighthState: State<*>
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // The order must match the target's parameter list, because many slots share the type
        // State or MutableState and a swap would still compile.
        return recipeBookScreenContent(colors, aggregateList, model, text, flag, firstState, secondState, thirdState, scope, fourthState, fifthState, firstMutableState, secondMutableState, thirdMutableState, manage, action, fourthMutableState, sixthState, seventhState, eighthState, composer, changed)
    }
}
