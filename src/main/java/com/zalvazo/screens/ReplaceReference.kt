/*
 * Adapts a ModelViewModel into a no-argument function that calls its replace method.
 */
package com.zalvazo.screens

private class ReplaceReference(private val receiver: ModelViewModel) : () -> Unit {
  override fun invoke() = receiver.replace()
}
