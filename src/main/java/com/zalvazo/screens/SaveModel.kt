/*
 * Suspending helper that calls save on the given ModelViewModel, returning its result.
 */
package com.zalvazo.screens

private suspend fun saveModel(model: ModelViewModel) = model.save()
