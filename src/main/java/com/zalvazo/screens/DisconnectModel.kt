/*
 * Suspending helper that calls disconnect on the given ModelViewModel, returning its result.
 */
package com.zalvazo.screens

private suspend fun disconnectModel(model: ModelViewModel) = model.disconnect()
