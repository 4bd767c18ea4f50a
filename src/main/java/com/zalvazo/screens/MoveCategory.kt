/*
 * Passes the category and the up flag straight to the view model's move.
 */
package com.zalvazo.screens

import com.zalvazo.net.ThreadCategory

suspend fun moveCategory(
    model: HomeThreadSettingsViewModel,
    category: ThreadCategory,
    up: Boolean
) {
    model.move(category, up)
}
