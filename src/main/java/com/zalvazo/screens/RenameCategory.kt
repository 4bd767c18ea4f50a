/*
 * Reads renameTo's current value once at call time, so later edits don't reach rename.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import com.zalvazo.net.ThreadCategory

suspend fun renameCategory(
    model: HomeThreadSettingsViewModel,
    category: ThreadCategory,
    renameTo: MutableState<String>
) {
    model.rename(category, renameTo.value)
}
