/*
 * Wraps a ModelViewModel as a function value passing each ModelChoice to choose.
 */
package com.zalvazo.screens

private class ChooseReference2(private val receiver: ModelViewModel) : (ModelChoice) -> Unit {
  override fun invoke(choice: ModelChoice) = receiver.choose(choice)
}
