/*
 * Function1 adapter that hands each password string to SignInViewModel.onPasswordChange unchanged.
 */
package com.zalvazo.screens

internal class SignInPasswordChange (private val model: SignInViewModel) : Function1<kotlin.String, Unit> {
  public override operator fun invoke(password: kotlin.String) {
    model.onPasswordChange(password)
  }
}
