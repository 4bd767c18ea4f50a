/*
 * Holds the sign-in screen's ten State values, a map, the view model and a coroutine scope as
 * fields, so a composable body can be kept as an object and run later through signInScreenLambda.
 */
package com.zalvazo.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

public class SignInScreenLambda8 (@JvmField val state: State<Any?>, @JvmField val map: Map<*, *>, @JvmField val model: SignInViewModel, @JvmField val scope: CoroutineScope, @JvmField val state1: State<Any?>, @JvmField val state2: State<Any?>, @JvmField val state3: State<Any?>, @JvmField val state4: State<Any?>, @JvmField val state5: State<Any?>, @JvmField val state6: State<Any?>, @JvmField val state7: State<Any?>, @JvmField val state8: State<Any?>, @JvmField val state9: State<Any?>) : Function2<Composer, Int, Any?> {
  /**
   * Passes every captured field in declaration order, then the Composer and the int argument last.
   */
  public override fun invoke(p0: Composer, p1: Int): Any? = signInScreenLambda(state, map, model, scope, state1, state2, state3, state4, state5, state6, state7, state8, state9, p0, p1)
}
