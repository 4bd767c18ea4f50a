/*
 * Suspend (CoroutineScope) -> Unit adapter whose every invocation calls loadTerms on the held view
 * model.
 */
package com.zalvazo.screens

import kotlinx.coroutines.CoroutineScope

internal class SignInLoadTerms (private val model: SignInViewModel) : suspend (CoroutineScope) -> Unit {
  public override suspend operator fun invoke(scope: CoroutineScope) {
    model.loadTerms()
  }
}
