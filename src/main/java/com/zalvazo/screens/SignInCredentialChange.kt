/*
 * Adapts SignInViewModel.onCredentialChange into a one-argument function value, forwarding each
 * string unchanged.
 */
package com.zalvazo.screens

internal class SignInCredentialChange (private val model: SignInViewModel) : Function1<kotlin.String, Unit> {
  public override operator fun invoke(credential: kotlin.String) {
    model.onCredentialChange(credential)
  }
}
