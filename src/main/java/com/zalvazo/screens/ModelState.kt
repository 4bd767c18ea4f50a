/*
 * Lists the states a model screen can be in as a sealed hierarchy, each case reporting a fixed
 * name string; Failed and Verified keep the ModelSettings they concern.
 */
package com.zalvazo.screens

import com.zalvazo.net.ModelSettings

/**
 * Sealed, so a when over all eight cases needs no else branch.
 */
sealed interface ModelState {
  val name: String

  data object Unconfigured : ModelState {
    override
    val name: String
      get() = "unconfigured"
  }

  /**
   * message is nullable here, while Error always requires one.
   */
  data class Failed(val settings: ModelSettings, val message: String?) : ModelState {
    override
    val name: String
      get() = "failed"
  }

  data object Verifying : ModelState {
    override
    val name: String
      get() = "verifying"
  }

  data object Loading : ModelState {
    override
    val name: String
      get() = "loading"
  }

  data class Verified(val settings: ModelSettings) : ModelState {
    override
    val name: String
      get() = "verified"
  }

  data object Managed : ModelState {
    override
    val name: String
      get() = "managed"
  }

  data object ReadOnly : ModelState {
    override
    val name: String
      get() = "readOnly"
  }

  data class Error(val message: String) : ModelState {
    override
    val name: String
      get() = "error"
  }
}
