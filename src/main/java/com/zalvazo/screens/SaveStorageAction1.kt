/*
 * Builds a suspend lambda that calls the model's save when launched.
 */
package com.zalvazo.screens

import kotlinx.coroutines.CoroutineScope

fun saveStorageAction1(model: StorageViewModel): suspend CoroutineScope.() -> Unit = { model.save() }
