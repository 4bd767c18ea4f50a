/*
 * Closed set of five sign-in screen states, each giving a fixed name string such as
 * "loadingTerms". Only Error carries its own messages; the other four use the interface's empty
 * list.
 */
package com.zalvazo.screens

public sealed interface SignInState {
  public open val messages: List<kotlin.String>
    get() {
      return emptyList()
    }


  /**
   * This is abstract, so each state must supply it; every state shown returns a constant.
   */
  public val name: String


  public data object Idle : SignInState {
    public override val name: String
      get() {
        return "idle"
      }

  }

  public data object LoadingTerms : SignInState {
    public override val name: String
      get() {
        return "loadingTerms"
      }

  }

  public data class Error(public override val messages: List<kotlin.String>) : SignInState {
    public override val name: String
      get() {
        return "error"
      }

  }

  public data object TermsUnavailable : SignInState {
    public override val name: String
      get() {
        return "termsUnavailable"
      }

  }

  public data object Submitting : SignInState {
    public override val name: String
      get() {
        return "submitting"
      }

  }
}
