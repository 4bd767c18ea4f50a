/*
 * Builds a suspend lambda that calls the model's disconnect when launched.
 */
package com.zalvazo.screens

import kotlinx.coroutines.CoroutineScope

fun disconnectStorageAction(model: StorageViewModel): suspend CoroutineScope.() -> Unit = { model.disconnect() }
