/*
 * Describes an attached screenshot by id, filename and upload state; assetId is non-null only once
 * the upload is stored.
 */
package com.zalvazo.screens

internal data class FeedbackShot(
    val id: String,
    val filename: String,
    val state: State,
) {
    sealed interface State {
        data object Uploading : State
        data class Stored(val assetId: String) : State
        data object Failed : State
    }

    val assetId: String? get() = (state as? State.Stored)?.assetId
}
