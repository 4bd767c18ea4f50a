/*
 * Like saveStorageAction1, builds a suspend lambda calling the model's save.
 */
package com.zalvazo.screens

import kotlinx.coroutines.CoroutineScope

fun saveStorageAction2(model: StorageViewModel): suspend CoroutineScope.() -> Unit = { model.save() }
