/*
 * Function1 adapter forwarding each name edit string to SignInViewModel.onNameChange.
 */
package com.zalvazo.screens

internal class SignInNameChange (private val model: SignInViewModel) : Function1<kotlin.String, Unit> {
  public override operator fun invoke(name: kotlin.String) {
    model.onNameChange(name)
  }
}
