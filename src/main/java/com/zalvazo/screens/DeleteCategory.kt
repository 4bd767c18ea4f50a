/*
 * Suspends while the given category is handed to the view model's delete.
 */
package com.zalvazo.screens

import com.zalvazo.net.ThreadCategory

suspend fun deleteCategory(model: HomeThreadSettingsViewModel, category: ThreadCategory) {
    model.delete(category)
}
