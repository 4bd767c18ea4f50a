/*
 * Wraps SignInViewModel.onEmailChange as a Function1, so callers can pass email edits directly.
 */
package com.zalvazo.screens

internal class SignInEmailChange (private val model: SignInViewModel) : Function1<kotlin.String, Unit> {
  public override operator fun invoke(email: kotlin.String) {
    model.onEmailChange(email)
  }
}
