/*
 * Delegates picture removal to the view model's removePicture, adding no logic.
 */
package com.zalvazo.screens

internal suspend fun removePictureAction(
    model: PersonDetailsViewModel,
) {
    model.removePicture()
}
