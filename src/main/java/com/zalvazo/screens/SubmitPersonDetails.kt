/*
 * Delegates submission to the view model's submit, adding no logic.
 */
package com.zalvazo.screens

internal suspend fun submitPersonDetails(
    model: PersonDetailsViewModel,
) {
    model.submit()
}
