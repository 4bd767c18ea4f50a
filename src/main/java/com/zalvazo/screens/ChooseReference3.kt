/*
 * Turns a ModelViewModel into a callable that forwards every ModelChoice to choose.
 */
package com.zalvazo.screens

private class ChooseReference3(private val receiver: ModelViewModel) : (ModelChoice) -> Unit {
  override fun invoke(choice: ModelChoice) = receiver.choose(choice)
}
