/*
 * Suspend (CoroutineScope) -> Unit adapter whose every invocation calls signInWithPasskey on the
 * held SignInViewModel.
 */
package com.zalvazo.screens

import kotlinx.coroutines.CoroutineScope

internal class SignInPasskeyAction (private val model: SignInViewModel) : suspend (CoroutineScope) -> Unit {
  public override suspend operator fun invoke(scope: CoroutineScope) {
    model.signInWithPasskey()
  }
}
