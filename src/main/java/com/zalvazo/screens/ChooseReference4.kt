/*
 * Exposes ModelViewModel.choose as a (ModelChoice) -> Unit object holding its receiver.
 */
package com.zalvazo.screens

private class ChooseReference4(private val receiver: ModelViewModel) : (ModelChoice) -> Unit {
  override fun invoke(choice: ModelChoice) = receiver.choose(choice)
}
