/*
 * Adapts a ModelViewModel into a (ModelChoice) -> Unit that forwards to choose.
 */
package com.zalvazo.screens

private class ChooseReference1(private val receiver: ModelViewModel) : (ModelChoice) -> Unit {
  override fun invoke(choice: ModelChoice) = receiver.choose(choice)
}
