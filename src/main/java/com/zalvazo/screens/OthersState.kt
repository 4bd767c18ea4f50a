/*
 * States of the remembered-others screen, each with a fixed name label. content defaults to null;
 * Populated and Saving always carry it, and Error may.
 */
package com.zalvazo.screens

sealed interface OthersState {
  val content: OthersContent? get() = null
  val name: String
  data object Loading : OthersState { override val name = "loading" }
  data object Empty : OthersState { override val name = "empty" }
  data class Populated(override val content: OthersContent) : OthersState { override val name = "populated" }
  data class Saving(override val content: OthersContent) : OthersState { override val name = "saving" }
  data class Error(val message: String, override val content: OthersContent? = null) : OthersState { override val name = "error" }
}
