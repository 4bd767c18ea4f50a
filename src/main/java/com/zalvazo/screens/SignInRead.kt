/*
 * Function1 adapter that passes each received TermsDocument straight to SignInViewModel.onRead.
 */
package com.zalvazo.screens

import com.zalvazo.net.TermsDocument

internal class SignInRead (private val model: SignInViewModel) : Function1<TermsDocument, Unit> {
  public override operator fun invoke(document: TermsDocument) {
    model.onRead(document)
  }
}
