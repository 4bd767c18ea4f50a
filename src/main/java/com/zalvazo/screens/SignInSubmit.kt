/*
 * Suspend (CoroutineScope) -> Unit adapter; every call runs submit on the wrapped SignInViewModel.
 */
package com.zalvazo.screens

import kotlinx.coroutines.CoroutineScope

internal class SignInSubmit (private val model: SignInViewModel) : suspend (CoroutineScope) -> Unit {
  public override suspend operator fun invoke(scope: CoroutineScope) {
    model.submit()
  }
}
