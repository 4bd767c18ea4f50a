/*
 * Suspends while the view model's create is called with the given name.
 */
package com.zalvazo.screens

suspend fun createCategory(model: HomeThreadSettingsViewModel, name: String) {
    model.create(name)
}
