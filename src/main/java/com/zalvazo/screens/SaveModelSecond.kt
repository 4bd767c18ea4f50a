/*
 * Suspending wrapper around ModelViewModel.save, behaving the same as saveModel.
 */
package com.zalvazo.screens

private suspend fun saveModelSecond(model: ModelViewModel) = model.save()
